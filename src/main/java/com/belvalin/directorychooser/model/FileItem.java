/*
 * Describes one entry in the chooser list, either a storage root or a file or directory whose
 * details are read from disk when the entry is built. It travels between components as a
 * Parcelable.
 */
package com.belvalin.directorychooser.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvalin.util.FileUtils;

import java.io.File;
import java.util.Date;

public class FileItem implements Parcelable
{
    public String name, path, dateText;
    public long size;
    public int itemCount;
    public boolean isDirectory, isDevice;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match the Parcel constructor exactly; booleans travel as 1 or
        // 0.
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(itemCount);
        dest.writeLong(size);
        dest.writeInt(isDirectory ? 1 :0);
        dest.writeInt(isDevice ? 1 :0);
        dest.writeString(dateText);
    }

    /**
     * Storage root entry: only path and name are set, so size, itemCount and dateText stay at
     * their defaults.
     */
    public FileItem(String path,String name) {
        isDevice=true;
        this.path = path;
        this.name = name;
    }
    public FileItem(String path) {
        File file = new File(path);
        this.name = file.getName();
        this.path = path;

        // A directory records its child count, 0 when listing fails, and size 0; a file records
        // its byte length and a count of 0.
        if(file.isDirectory()) {
            isDirectory = true;

            //this is a expensve operation
            File[] children = file.listFiles();
            itemCount = children != null ? children.length : 0;
            this.size=0;
        } else {
             itemCount=0;

            this.size = file.length();
            isDirectory = false;
        }

        this.dateText = FileUtils.formatDate(new Date(file.lastModified()));
    }

    protected FileItem(Parcel in) {
        name = in.readString();
        path = in.readString();
        itemCount = in.readInt();
        size = in.readLong();
        isDirectory = in.readInt() == 1;
        isDevice = in.readInt() == 1;
        dateText = in.readString();

    }

    /**
     * getParcelableArrayListExtra uses this to rebuild the items sent in an Intent.
     */
    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
