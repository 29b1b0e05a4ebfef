/*
 * Resolves a color resource through the application context, so callers need no context of their
 * own.
 */
package com.velmeren.Helpers;

import com.velmeren.isskit.Helpers.ActivityManagerBase;

public class ICAppearanceManager {
    public static int getColor(int colorResId) {
        return ActivityManagerBase.getApplicationContext().getColor(colorResId);
    }
}
