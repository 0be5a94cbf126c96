/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach it; before that, getApplication returns null.
 */
package com.renvozo.library.application;

import android.app.Application;

/**
 * The app's Application; the running instance is reachable statically.
 */
public class BaseApplication extends Application {
    private static BaseApplication application;

    public static BaseApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
