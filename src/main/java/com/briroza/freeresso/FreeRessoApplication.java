package com.briroza.freeresso;

import android.app.Application;
import android.content.Context;

/** The app's Application: hands its context to the code that has none of its own. */
public class FreeRessoApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static Context getAppContext() { return appContext; }
}
