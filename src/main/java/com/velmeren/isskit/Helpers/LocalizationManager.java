package com.velmeren.isskit.Helpers;

public class LocalizationManager {
    /**
     * The string resource, formatted with the arguments when any are given.
     */
    public static String getString(int resId, Object... args) {
        if (args.length == 0) {
            return ActivityManagerBase.getApplicationContext().getString(resId);
        }
        return ActivityManagerBase.getApplicationContext().getString(resId, args);
    }
}
