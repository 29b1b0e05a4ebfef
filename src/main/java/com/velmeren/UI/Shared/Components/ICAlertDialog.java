package com.velmeren.UI.Shared.Components;

import android.app.AlertDialog;
import android.widget.Toast;

import com.velmeren.isskit.Helpers.ActivityManagerBase;

/**
 * Toasts and alerts shown on the current activity.
 */
public class ICAlertDialog {
    public static void toastMessage(int resId) {
        Toast.makeText(ActivityManagerBase.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message with one button that closes the alert; the caller may set its dismiss
     * listener.
     */
    public static AlertDialog error(String message, int buttonTitleResId) {
        AlertDialog dialog = new AlertDialog.Builder(ActivityManagerBase.getCurrentActivity())
                .setMessage(message)
                .setPositiveButton(buttonTitleResId, null)
                .create();
        dialog.show();
        return dialog;
    }
}
