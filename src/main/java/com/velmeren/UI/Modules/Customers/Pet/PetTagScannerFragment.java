/*
 * Turns text from a key-emitting scanner into a pet-tag registration. KeyInputReadyFrameLayout
 * delivers completed input only while the fragment is resumed, and input is handled only in the
 * Default state. The text is trimmed, the tag is taken from it, and RegisterPetTagTask runs with
 * the optional customer id. A three-value state swaps the image for a progress bar and is reported
 * through onStateChanged. Success returns to Default and reports the tag, and every failure opens
 * an error dialog whose dismissal restores Default.
 */
package com.velmeren.UI.Modules.Customers.Pet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Customer.Pet.RegisterPetTagTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class PetTagScannerFragment extends ICFragment implements KeyInputReadyFrameLayout.KeyInputListener {
    /**
     * The state drives the views and also gates input: only Default accepts new scans.
     */
    private enum State {
        Default,
        Processing,
        Error,
    }

    public interface EventListener extends ICFragment.EventListener {
        void onRegisterNewTag(String registeredTag);
        void onStateChanged();
    }

    private DBCustomer mCustomer;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private KeyInputReadyFrameLayout mKeyInputReadyLayout;
    
    private State mState = State.Default;
    /**
     * The listener is notified before the views refresh, so a host calling isDefaultState already
     * sees the new value.
     */
    private void setState(State state) {
        mState = state;
        if (getListener() != null) {
            ((EventListener) getListener()).onStateChanged();
        }
        invalidateView();
    }

    public boolean isDefaultState() {
        return mState == State.Default;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pet_tag_scanner, container, false);

        mImageView = view.findViewById(R.id.image_view);
        mProgressBar = view.findViewById(R.id.progress_view);
        mKeyInputReadyLayout = view.findViewById(R.id.key_input_layout);
        mKeyInputReadyLayout.setKeyInputListener(this);

        // Applies the current state to the newly inflated views.
        invalidateView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Key handling is on only between onResume and onPause, and the focus request lets the
        // layout receive key events.
        mKeyInputReadyLayout.setHandleKeyEvents(true);
        mKeyInputReadyLayout.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        mKeyInputReadyLayout.setHandleKeyEvents(false);
    }

    private void invalidateView() {
        boolean isDefaultState = isDefaultState();
        mImageView.setVisibility(isDefaultState ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(isDefaultState ? View.GONE : View.VISIBLE);
    }

    private void onRegisterTag(String scannedString) {
        // Processing is set before parsing so further scans are ignored at once. If parsing fails,
        // showError moves the state to Error and, once its dialog is dismissed, back to Default,
        // so the early return does not leave the state at Processing.
        setState(State.Processing);

        scannedString = scannedString.trim();

        String tag = parseScannedData(scannedString);
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        // A null customer registers the tag without a customer id.
        Integer customerId = mCustomer != null ? mCustomer.id : null;
        // The task callback passes the success flag and error message on, together with the parsed
        // tag.
        new RegisterPetTagTask(tag, customerId, (task, isSuccess, errorMessage) -> {
            handleRegisterTagTaskResult(isSuccess, errorMessage, tag);
        }).execute();
    }

    private void handleRegisterTagTaskResult(boolean isSuccess, String errorMessage, String tag) {
        if (isSuccess) {
            // Default is restored before the host is told, so its isDefaultState check is already
            // true when it reacts.
            setState(State.Default);
            ICAlertDialog.toastMessage(R.string.pet_tag_registered);

            if (getListener() != null) {
                ((EventListener) getListener()).onRegisterNewTag(tag);
            }
        } else {
            showError(errorMessage);
        }
    }

    // The tag is the last path segment of the scanned tag URL
    private String parseScannedData(String scannedString) {
        String[] components = TextUtils.isEmpty(scannedString) ? new String[0] : scannedString.split("/");
        if (scannedString.contains("vendor.example") && components.length >= 2) {
            return components[components.length - 1];
        } else {
            showError(LocalizationManager.getString(R.string.unable_parse_scanned_tag));
        }

        return null;
    }

    private void showError(String errorMessage) {
        // Error blocks input until the OK dialog is dismissed, and dismissal restores Default.
        setState(State.Error);
        ICAlertDialog.error(errorMessage, R.string.app_general_ok)
                .setOnDismissListener(dialog -> setState(State.Default));
    }

    // region KeyInputReadyFrameLayout.KeyInputListener
    @Override
    public void onKeyInputCompleted(String input) {
        // Scans that arrive while processing or while an error dialog is open are dropped.
        if (mState != State.Default) {
            return;
        }

        onRegisterTag(input);
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent, String input) {
        // Returning false leaves single key events unconsumed; only completed input is acted on.
        return false;
    }
    // endregion
}
