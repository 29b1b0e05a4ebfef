package com.velmeren.isskit.UI.Components.Navigation;

import androidx.fragment.app.Fragment;

/**
 * A screen of the kit: it reports to its listener, and its NavigationItem fills the navigation
 * bar above it.
 */
public class ICFragment extends Fragment {
    public interface EventListener {
    }

    private final NavigationItem mNavigationItem = new NavigationItem();
    private EventListener mListener;

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public NavigationItem getNavigationItem() {
        return mNavigationItem;
    }
}
