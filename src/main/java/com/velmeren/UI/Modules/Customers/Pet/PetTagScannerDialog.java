/*
 * Shows the pet-tag scanner as a popup, optionally for one customer, by hosting a
 * PetTagScannerFragment inside a NavigationFragment. The dialog listens to the fragment. Each
 * state change updates whether the dialog can be cancelled and whether its cancel button shows. A
 * registered tag closes the dialog and then notifies the EventListener. The customer must be set
 * before onCreateView, because the title is built from it there.
 */
package com.velmeren.UI.Modules.Customers.Pet;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class PetTagScannerDialog extends PopupFragment {
    public interface EventListener {
        void onRegistered();
    }

    /**
     * Created with the dialog so setCustomer can pass the customer on before any view exists;
     * onCreateView later pushes this same instance as the first navigation screen.
     */
    private final PetTagScannerFragment mContentFragment = new PetTagScannerFragment();
    private FontRobotoMediumGlyphButton mCancelButton;
    private EventListener mListener;
    private DBCustomer mCustomer;

    public PetTagScannerDialog() {
        // Starts cancelable to match the fragment's Default state; invalidateView turns it off
        // while a scan is processing or an error is shown.
        setCancelable(true);
    }

    /**
     * Call before onCreateView: the title reads mCustomer there, and a null customer gives the
     * generic title.
     */
    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        mContentFragment.setCustomer(customer);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Converts 600 density-independent pixels to pixels, e.g. 1200 px at density 2.0, while
        // the height follows the content.
        int width = (int)(600.0F * metrics.density);
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialogWindow.setLayout(width, height);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_with_navigation_container, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        // The navigation fragment fills the inflated layout's container, and the content fragment
        // is pushed onto it below without animation.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        String title;
        if (mCustomer != null) {
            title = LocalizationManager.getString(R.string.register_find_my_pet_tag_for_customer, mCustomer.getFullName());
        } else {
            title = LocalizationManager.getString(R.string.register_find_my_pet_tag);
        }

        // Built in code so it can be the left button of the content fragment's navigation item;
        // invalidateView hides it outside the Default state.
        mCancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        mCancelButton.setOnClickListener(v -> dismiss());

        mContentFragment.getNavigationItem().setTitle(title);
        mContentFragment.getNavigationItem().setLeftButton(mCancelButton);
        // Fragment events drive the dialog: a registered tag closes it, and every state change
        // resyncs the cancel controls.
        mContentFragment.setListener(new PetTagScannerFragment.EventListener() {
            @Override
            public void onRegisterNewTag(String registeredTag) {
                onSaveResult(registeredTag);
            }

            @Override
            public void onStateChanged() {
                invalidateView();
            }
        });

        navigationFragment.pushFragmentAnimated(mContentFragment, false);

        return view;
    }

    private void invalidateView() {
        boolean isDefaultState = mContentFragment.isDefaultState();
        // Back and outside-tap dismissal stay off while registration runs or an error dialog is
        // open.
        setCancelable(isDefaultState);
        mCancelButton.setVisibility(isDefaultState ? View.VISIBLE : View.GONE);
    }

    private void onSaveResult(String registeredTag) {
        // Dismisses first, so the listener runs after the dialog has begun closing.
        dismiss();

        if (mListener != null) {
            mListener.onRegistered();
        }
    }

    /**
     * Uses no customer and no listener, so the title is generic and success notifies no one.
     */
    public static void show(FragmentManager fragmentManager) {
        PetTagScannerDialog.show(fragmentManager, null, null);
    }

    public static void show(FragmentManager fragmentManager, DBCustomer customer, EventListener listener) {
        PetTagScannerDialog dialog = new PetTagScannerDialog();
        dialog.setCustomer(customer);
        dialog.setListener(listener);
        // The class's simple name serves as the fragment tag.
        dialog.show(fragmentManager, dialog.getClass().getSimpleName());
    }
}
