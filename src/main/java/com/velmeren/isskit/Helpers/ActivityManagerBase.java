/*
 * Keeps static references that helpers read without being handed a Context: the application
 * Context and the most recently resumed activity. initialize must run first, or both getters
 * return null. It registers lifecycle callbacks that set the current activity on each resume and
 * clear it when that same activity is destroyed.
 */
package com.velmeren.isskit.Helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Holds the application's Context and the activity that is currently resumed.
 */
public class ActivityManagerBase {
    private static Context sApplicationContext;
    private static Activity sCurrentActivity;

    public static void initialize(Application application) {
        sApplicationContext = application.getApplicationContext();
        sCurrentActivity = null;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the stored activity clears the field: if B resumed before A is destroyed,
                // A's destruction leaves B in place.
                if (sCurrentActivity == activity) {
                    sCurrentActivity = null;
                }
            }
        });
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }
}
