/*
 * Static helpers for file names and extensions; size, duration and date text; intents carrying a
 * MIME type that open a file in another app; and output paths for converted media. buildOutputPath
 * ties several of these together. getOutputDirectory picks the video or audio folder by asking
 * isVideoFormat about the target format, and the file name is rebuilt around that format.
 */
package com.belvalin.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belvalin.converters.AudioConverter;
import com.belvalin.model.StorageConfig;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the whole string
     * comes back, e.g. "song.mp3" gives "mp3" and "mp4" gives "mp4".
     */
    public static String getExtension(String path) {
        if (!TextUtils.isEmpty(path) && path.lastIndexOf(".") < path.length()) {
            return path.substring(path.lastIndexOf(".") + 1);
        } else {
            return "";
        }
    }

    /**
     * Also receives bare format names from getOutputDirectory; these have no dot, so they match as
     * they are.
     */
    public static boolean isVideoFormat(String file) {
        String ext = getExtension(file).toLowerCase();

        String [] containerFormats = AudioConverter.getInstance().getContainerFormats().toArray(new String[0]);
        for (String format : containerFormats) {
            if(format.equals(ext))
                return true;
        }
        return false;
    }

    /**
     * Picks the largest 1024-based unit the size reaches and prints two decimals, e.g. 1536 gives
     * "1.50 KB" and 500 gives "500.00 B". The decimal separator follows the default locale.
     */
    public static String formatByteCount(long fileSize) {
        if(fileSize >= Math.pow(1024, 3))
            return String.format("%.2f", (double)fileSize  / Math.pow(1024,3)) + " GB";

        if(fileSize >= 1024* 1024)
            return String.format("%.2f", (double)fileSize  / (1024 * 1024)) + " MB";

        if(fileSize >= 1024)
            return String.format("%.2f", (double)fileSize  / 1024) + " KB";

        return String.format("%.2f", (double)fileSize  ) + " B";
    }

    public static Intent createChooserIntent(Context context, Uri fileUri, String openTitle) {
        File file = new File(fileUri.getPath());
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String mimeType = getMimeType(file.getName());
        if (!TextUtils.isEmpty(mimeType)) {
            newIntent.setDataAndType(fileUri, mimeType);
        } else if (file != null && file.isDirectory()) {
            newIntent.setDataAndType(fileUri, "resource/folder");
        } else {
            newIntent.setDataAndType(fileUri, "*/*");
        }
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(newIntent, openTitle);
    }

    /**
     * Falls back to the text after the last dot when the platform helper finds no extension.
     * Returns "" when there is no extension, and null when the map knows no type for it.
     */
    public static String getMimeType(String url) {
        String type = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension)) {
            if (!TextUtils.isEmpty(url) && url.lastIndexOf(".") != -1) {
                extension = url.substring(url.lastIndexOf(".") + 1);
            }
        }
        if (!TextUtils.isEmpty(extension)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }


    public static Intent createFileIntent(File file, String openTitle) {

        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, openTitle);
    }

    public static String buildOutputPath(String filePath, String format) {

        String outputDir = getOutputDirectory(format);

        String ext = getExtension(filePath.substring(filePath.lastIndexOf("/") + 1));

        String fileName = getFileName(filePath);
        // Cuts the extension and its dot, e.g. "clip.mp4" with ext "mp4" becomes "clip"; a name
        // with no dot stays whole. An empty format then gives "clip_no_audio.mp4".
        fileName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(ext) - 1) : fileName;

        if (TextUtils.isEmpty(format)) {
            fileName = fileName + "_no_audio." + ext;
        } else {
            fileName = fileName + "." + format;
        }

        return outputDir + "/" + (fileName.equals(filePath) ? fileName.substring(fileName.indexOf("." + format)) + System.currentTimeMillis() + "." + format : fileName);
    }

    /**
     * Creates only the last folder level when it is missing, and returns the path whether or not
     * creation succeeded.
     */
    public static String getVideoDirectory() {
        StorageConfig storageConfig = new StorageConfig();
        String rootPath = storageConfig.getStoragePath();

        String videoPath = rootPath + "/Video";
        File videoDir = new File(videoPath);

        if (!videoDir.exists())
            videoDir.mkdir();

        return videoPath;

    }

    /**
     * Same as getVideoDirectory, using an Audio folder.
     */
    public static String getAudioDirectory() {
        StorageConfig storageConfig = new StorageConfig();
        String rootPath = storageConfig.getStoragePath();

        String audioPath = rootPath + "/Audio";
        File audioDir = new File(audioPath);

        if (!audioDir.exists())
            audioDir.mkdir();

        return audioPath;

    }

    public static String getAppVersion(Context context) {
        // This fallback is returned when the package lookup throws.
        String version = "1.1.1";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {

        }
        return version;
    }

    public static String getFileSizeText(String path) {
        long size = 0;
        File file = new File(path);
        if (file.exists()) {
            size = file.length();
        }

        // Integer division truncates: 1,572,864 bytes give "1 MB", exactly 1,048,576 give "1024
        // KB", and a missing file gives "0 KB".
        if (size > 1024 * 1024)
            return (size / (1024 * 1024)) + " MB";

        return (size / 1024) + " KB";
    }

    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    public static String formatDuration(long millis) {

        String format = "%02d:%02d:%02d";

        // Hours wrap at 24, e.g. 3,723,000 ms gives "01:02:03" and 25 hours give "01:00:00".
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;
        return String.format(format, hour, minute, second);
    }

    public static String formatDate(Date date) {
        // Produces a locale-dependent long date with a short time.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        return dateFormat.format(date);
    }

    public static String getOutputDirectory(String format) {
        return  isVideoFormat(format) ? getVideoDirectory() : getAudioDirectory();
    }


}
