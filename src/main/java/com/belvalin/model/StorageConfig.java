/*
 * Keeps the user's output folder in private shared preferences. The default is a "Media Converter"
 * folder at the root of the primary external storage, and getStoragePath creates the folder if it
 * is missing.
 */
package com.belvalin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import com.belvalin.converters.MyApplication;

import java.io.File;

public class StorageConfig {

    private static String defaultPath;
    private SharedPreferences prefs;

    static {
        // Runs on first use of the class, so MyApplication.onCreate must already have stored the
        // context. ".../emulated/0/Android/data/com.belvalin.audioconverter/files" is cut back to
        // ".../emulated/0" and then gets "/Media Converter" appended.
        defaultPath = ContextCompat.getExternalFilesDirs(MyApplication.getAppContext(), null)[0].getAbsolutePath();
        defaultPath = defaultPath.substring(0, defaultPath.lastIndexOf("/Android/data/com.belvalin.audioconverter"));
        defaultPath = defaultPath + "/Media Converter";
    }

    public StorageConfig(){
        prefs = MyApplication.getAppContext().getSharedPreferences("MY_PREF", Context.MODE_PRIVATE);
    }

    public void setStoragePath(String path){
        // commit writes synchronously, so the new path is stored before this returns.
        prefs.edit().putString("storage_path_new", path).commit();
    }

    public String getStoragePath(){
        String pathCurrent = prefs.getString("storage_path_new", defaultPath);
        //make sure it exists
        File path = new File(pathCurrent);
        if(!path.exists()){
            // mkdir creates only the last folder level, and its result is not checked.
            path.mkdir();
        }
        return pathCurrent;
    }
}
