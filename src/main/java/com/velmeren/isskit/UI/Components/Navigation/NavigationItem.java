package com.velmeren.isskit.UI.Components.Navigation;

import android.view.View;

/**
 * What the navigation bar shows for a fragment: a title, a left and a right button, and a view
 * beside the title. The bar that shows the item changes when they are set.
 */
public class NavigationItem {
    interface Listener {
        void onNavigationItemChanged(NavigationItem item);
    }

    private String mTitle;
    private View mLeftButton;
    private View mRightButton;
    private View mTitleButton;
    private Listener mListener;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        notifyChanged();
    }

    public View getLeftButton() {
        return mLeftButton;
    }

    public void setLeftButton(View leftButton) {
        mLeftButton = leftButton;
        notifyChanged();
    }

    public View getRightButton() {
        return mRightButton;
    }

    public void setRightButton(View rightButton) {
        mRightButton = rightButton;
        notifyChanged();
    }

    public View getTitleButton() {
        return mTitleButton;
    }

    public void setTitleButton(View titleButton) {
        mTitleButton = titleButton;
        notifyChanged();
    }

    void setListener(Listener listener) {
        mListener = listener;
        notifyChanged();
    }

    private void notifyChanged() {
        if (mListener != null) {
            mListener.onNavigationItemChanged(this);
        }
    }
}
