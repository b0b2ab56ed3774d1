/*
 * Stores the Application as a static context when the app is created and initializes Firebase.
 * This lets code without a Context, such as StorageConfig's static setup, reach one.
 */
package com.belvalin.converters;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        com.google.firebase.FirebaseApp.initializeApp(this);
    }


    public static Context getAppContext() {
        return appContext;
    }
}
