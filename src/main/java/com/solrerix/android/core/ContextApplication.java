package com.solrerix.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application: hands out its context and the activity on top. RoboGuice installs the modules
 * named by the roboguice_modules resource.
 */
public class ContextApplication extends Application {
    private static ContextApplication _instance;
    private static Activity _topActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        _topActivity = null;
    }

    public static Context getAppContext() {
        return _instance;
    }

    public static Activity getTopActivity() {
        return _topActivity;
    }

    public static void setTopActivity(Activity activity) {
        _topActivity = activity;
    }

    public static void clearTopActivity(Activity activity) {
        if (_topActivity == activity)
            _topActivity = null;
    }
}
