/*
 * Initializes the application-context holder and ActiveAndroid when the application starts, so the
 * models and Settings can use them.
 */
package com.velmeren;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ActivityManagerBase.initialize(this);
        ActiveAndroid.initialize(this);
    }
}
