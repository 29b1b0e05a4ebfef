/*
 * Builds its view in code: a bar row with left, title, title-button and right slots above a
 * content frame. pushFragmentAnimated appends to mFragments. Once a view exists, showTopFragment
 * puts the last fragment into the frame through the child fragment manager and wires only that
 * fragment's NavigationItem to the bar, so later title or button changes on it redraw the bar at
 * once. Fragments pushed before the view exists are shown by onViewCreated.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of ICFragments under a navigation bar that shows the top fragment's NavigationItem.
 * Fragments may be pushed before this fragment is attached; they are shown once its view exists.
 */
public class NavigationFragment extends Fragment {
    public enum NavigationType {
        DEFAULT, EMBEDDED
    }

    private final List<ICFragment> mFragments = new ArrayList<>();
    private NavigationType mType = NavigationType.DEFAULT;
    private int mContentId;
    private TextView mTitleView;
    private FrameLayout mLeftContainer;
    private FrameLayout mTitleButtonContainer;
    private FrameLayout mRightContainer;

    public void setType(NavigationType type) {
        mType = type;
    }

    public void pushFragmentAnimated(ICFragment fragment, boolean animated) {
        mFragments.add(fragment);

        if (getView() != null) {
            showTopFragment(animated);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        mLeftContainer = new FrameLayout(inflater.getContext());
        mTitleView = new TextView(inflater.getContext());
        mTitleView.setGravity(Gravity.CENTER);
        mTitleButtonContainer = new FrameLayout(inflater.getContext());
        mRightContainer = new FrameLayout(inflater.getContext());
        bar.addView(mLeftContainer);
        // Zero width with weight 1 lets the title take whatever room the three slots leave.
        bar.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mTitleButtonContainer);
        bar.addView(mRightContainer);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(inflater.getContext());
        // The id stays the same when the view is made again, so the fragment shown keeps its container.
        if (mContentId == 0) {
            mContentId = View.generateViewId();
        }
        content.setId(mContentId);
        // Zero height with weight 1 gives the content all the height below the bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mFragments.isEmpty()) {
            showTopFragment(false);
        }
    }

    private void showTopFragment(boolean animated) {
        // Only the last pushed fragment is shown; earlier ones stay in the list but are replaced
        // out of the container.
        ICFragment top = mFragments.get(mFragments.size() - 1);
        for (ICFragment fragment : mFragments) {
            // Unhooks every item, so a fragment that is no longer on top cannot overwrite the bar
            // by changing its title or buttons.
            fragment.getNavigationItem().setListener(null);
        }
        // setListener notifies at once, so the bar shows the new top's title and buttons before
        // the transaction runs.
        top.getNavigationItem().setListener(this::showNavigationItem);

        getChildFragmentManager()
                .beginTransaction()
                .setTransition(animated ? androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN
                        : androidx.fragment.app.FragmentTransaction.TRANSIT_NONE)
                .replace(mContentId, top)
                .commit();
    }

    private void showNavigationItem(NavigationItem item) {
        mTitleView.setText(item.getTitle());
        showIn(mLeftContainer, item.getLeftButton());
        showIn(mTitleButtonContainer, item.getTitleButton());
        showIn(mRightContainer, item.getRightButton());
    }

    private static void showIn(FrameLayout container, View view) {
        // Skips work when the slot already holds exactly this view, so repeated item changes do
        // not remove and re-add it.
        if (container.getChildCount() == 1 && container.getChildAt(0) == view) {
            return;
        }
        container.removeAllViews();
        if (view != null) {
            // A View may have only one parent; one still in another slot or container must leave
            // it first, or addView throws.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }
}
