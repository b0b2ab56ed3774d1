package com.belvalin.converters;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for static access, available only after onCreate has run.
 */
public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        com.google.firebase.a_2.a(this);
    }


    public static Context getAppContext() {
        return appContext;
    }
}
