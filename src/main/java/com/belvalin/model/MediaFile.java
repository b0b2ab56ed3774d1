/*
 * Describes one file queued for conversion. Its name, size and extension are read from disk at
 * construction, and its output path and name come from the requested extension. Public status,
 * progress, size, speed and time fields start at zero or unset for callers to update.
 */
package com.belvalin.model;

import android.text.TextUtils;

import com.belvalin.util.FileUtils;

import java.io.File;

public class MediaFile {

    public String speed;
    public String path;
    public long outputSize;
    public int status;
    public int progress;
    public String outputPath;
    public String outputExtension;
    public String outputFileName;
    public String fileName;
    public String extension;
    public String nameWithoutExtension;
    public long sizeBytes;
    public long remainingTime;
    public long duration;

    /**
     * The extension parameter is the target extension. When it is empty, the output keeps the
     * input's own extension.
     */
    public MediaFile(String path, String extension){
        this.path = path;
        this.fileName = new File(path).getName();
        this.sizeBytes = new File(path).length();
        this.extension = FileUtils.getExtension(fileName);
        this.outputSize = 0;
        this.status = 0;
        this.progress = 0;
        // Strips ".ext" at its last occurrence, so "a.b.mp3" gives "a.b". A name with no dot stays
        // whole.
        this.nameWithoutExtension = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf("." + this.extension)) : fileName;
        this.outputPath = FileUtils.buildOutputPath(path, extension);
        this.outputExtension = TextUtils.isEmpty(extension) ? this.extension : extension;
        // Cuts at the last occurrence of the extension and appends the output extension, so
        // "song.mp3" with "wav" gives "song." + "wav" = "song.wav".
        this.outputFileName = fileName.substring(0, fileName.lastIndexOf(this.extension)) + this.outputExtension;
    }
}
