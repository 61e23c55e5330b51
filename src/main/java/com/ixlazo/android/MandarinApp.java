package com.ixlazo.android;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class (named in the manifest). It keeps the running instance so that code
 * without a Context of its own can reach the application.
 */
public class MandarinApp extends Application {
    private static MandarinApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MandarinApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
