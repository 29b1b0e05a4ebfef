package com.velmeren.UI.Shared.Components;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment whose subclasses may give its window a specific size.
 */
public class PopupFragment extends DialogFragment {
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null && !setSpecificSize(window)) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Sizes the dialog's window and returns true, or returns false to keep the default size that
     * wraps the content.
     */
    protected boolean setSpecificSize(Window dialogWindow) {
        return false;
    }
}
