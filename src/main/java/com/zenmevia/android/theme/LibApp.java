package com.zenmevia.android.theme;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the theme library. It keeps the running application so that library code
 * without a context parameter (GoogleProfileInfoUtil, ThemeUtil) can reach the app's resources and
 * settings.
 */
public class LibApp extends Application {

    private static LibApp instance;

    /**
     * The running application, or null before its onCreate.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
