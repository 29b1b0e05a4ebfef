/*
 * Lays out four boarding status columns side by side, each a BoardingListFragment wrapped in an
 * embedded NavigationFragment, and keeps them in step. mBoardingFragments holds only the columns
 * now shown. invalidateColumns rebuilds it from the late check-out setting, and filter pushes,
 * title and sort-button refreshes, reload checks and occupancy sums all walk that list.
 * onViewCreated must build the list before invalidateChild, or no column would get its filters.
 */
package com.velmeren.UI.Modules.Booking.Boarding.List;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Boarding.BaseBoardingMasterViewFragment;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingMasterFragment;
import com.velmeren.UI.Modules.Booking.Boarding.Settings.BoardingAdditionalSettingsFragment;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BoardingMasterListFragment extends BaseBoardingMasterViewFragment {
    /**
     * Rebuilt by invalidateColumns; the late check-out column is created and attached even when
     * left out of it, only hidden.
     */
    private final List<BoardingListFragment> mBoardingFragments = new ArrayList<>();

    private final BoardingListFragment mNotCheckInFragment = new BoardingListFragment();
    private final BoardingListFragment mCheckedInFragment = new BoardingListFragment();
    private final BoardingListFragment mLateCheckOutFragment = new BoardingListFragment();
    private final BoardingListFragment mCheckedOutFragment = new BoardingListFragment();

    private View mLateCheckOutContainer;
    private View mLateCheckOutDivider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_master_lists, container, false);

        mLateCheckOutContainer = view.findViewById(R.id.late_check_out_container);
        mLateCheckOutDivider = view.findViewById(R.id.late_check_out_divider);

        initializeBoardingListFragment(mNotCheckInFragment, BoardingListFragment.StatusFilter.NotCheckedIn, R.id.not_check_in_container);
        initializeBoardingListFragment(mCheckedInFragment, BoardingListFragment.StatusFilter.CheckedIn, R.id.in_service_container);
        initializeBoardingListFragment(mLateCheckOutFragment, BoardingListFragment.StatusFilter.LateCheckOut, R.id.late_check_out_container);
        initializeBoardingListFragment(mCheckedOutFragment, BoardingListFragment.StatusFilter.CheckedOut, R.id.checked_out_container);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateColumns();
        invalidateChild();
    }

    private void initializeBoardingListFragment(BoardingListFragment listFragment, BoardingListFragment.StatusFilter statusFilter, int containerId) {
        // Every column reports to this fragment's own listener, so one receiver handles events
        // from all four.
        listFragment.setListener(getListener());
        listFragment.setStatusFilter(statusFilter);

        NavigationFragment navigationFragment = new NavigationFragment();
        navigationFragment.setType(NavigationFragment.NavigationType.EMBEDDED);
        navigationFragment.pushFragmentAnimated(listFragment, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Each column sits in its own NavigationFragment, which gives it the navigation item used
        // for its title and sort button.
        transaction.replace(containerId, navigationFragment);
        transaction.commit();
    }

    @Override
    public void invalidateView() {
        if (getView() == null) {
            return;
        }

        boolean compact = BoardingMasterFragment.isCompactMode();
        for (BoardingListFragment fragment : mBoardingFragments) {
            fragment.getNavigationItem().setTitle(fragment.getTitle());

            BoardingListFragment.SortOption sortOption = fragment.getSortOption();
            Button button = null;

            // A column with one row or none gets a null right button.
            if(sortOption != null) {
                button = sortOption.createButton(getContext());
                button.setOnClickListener(v -> fragment.setNextSortOption());
            }

            //
            // compact view doesn't support sorting by overdue state
            //
            if (compact && sortOption == BoardingListFragment.SortOption.Overdue) {
                // Advancing from Overdue lands on CustomerNameAsc and reloads that column.
                fragment.setNextSortOption();
            }

            fragment.getNavigationItem().setRightButton(button);
        }
    }

    private void invalidateColumns() {
        if (getView() == null) {
            return;
        }

        mBoardingFragments.clear();
        mBoardingFragments.add(mNotCheckInFragment);
        mBoardingFragments.add(mCheckedInFragment);

        boolean showLateCheckOut = BoardingAdditionalSettingsFragment.shouldShowLateCheckoutAppointments();

        // GONE, so the hidden column takes no space in the layout.
        mLateCheckOutContainer.setVisibility(showLateCheckOut ? View.VISIBLE : View.GONE);
        mLateCheckOutDivider.setVisibility(showLateCheckOut ? View.VISIBLE : View.GONE);

        if (showLateCheckOut) {
            mBoardingFragments.add(mLateCheckOutFragment);
        }

        mBoardingFragments.add(mCheckedOutFragment);
    }

    @Override
    public void onSettingsChanged() {
        // Membership is checked before and after the rebuild to catch a column that has just been
        // switched on.
        boolean lateCheckOutShown = mBoardingFragments.contains(mLateCheckOutFragment);
        invalidateColumns();

        // A late check-out column just turned on takes the filters set while it was off.
        if (!lateCheckOutShown && mBoardingFragments.contains(mLateCheckOutFragment)) {
            mLateCheckOutFragment.setFilters(mDateFilter, mServiceType, mSearchQuery, mPetTypes);
        }
    }

    @Override
    protected void onFiltersChanged() {
        invalidateChild();
    }

    private void invalidateChild() {
        for (BoardingListFragment fragment : mBoardingFragments) {
            fragment.setFilters(mDateFilter, mServiceType, mSearchQuery, mPetTypes);
        }
    }

    @Override
    public BoardingMasterFragment.StatsInfo getStatsInfo() {
        // No stats can be built without a date filter.
        if(mDateFilter == null) return null;

        Pair<Date, Date> dateRange = mDateFilter.getDateRange();

        long days = DateUtil.getCalendarDays(dateRange.first, dateRange.second);
        List<DBBookingResources> resources = DBBookingResources.getResources(DBBooking.Type.Boarding, mSearchQuery);
        // Capacity is the sum of resource capacities, a null one counted as 0, times the days in
        // the range; capacities 3 and 2 over a range getCalendarDays measures as 7 give 35.
        int total = ListHelper.sumInt(resources, item -> item.capacity != null ? item.capacity : 0) * (int)days;
        // Occupancy is the sum of the shown columns' latest counts; a column that has not loaded
        // yet adds 0.
        int occupancy = ListHelper.sumInt(mBoardingFragments, item -> {
            BoardingMasterFragment.StatsInfo info = item.getStatsInfo();
            return (info == null) ? 0 : info.getOccupancy();
        });

        BoardingMasterFragment.StatsInfo info = new BoardingMasterFragment.StatsInfo(total);
        info.setOccupancy(occupancy);

        return info;
    }

    @Override
    public boolean isDataReloading() {
        for (BoardingListFragment fragment : mBoardingFragments) {
            // Any shown column still in Reload makes the whole view count as reloading.
            if (!fragment.isDefaultState()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmptyStateVisible() {
        boolean hasData = false;

        for (BoardingListFragment fragment : mBoardingFragments) {
            // Refreshes each title with its current count as a side effect of the check.
            fragment.getNavigationItem().setTitle(fragment.getTitle());
            hasData |= (fragment.getDataCount() > 0);
        }

        // Also true when the column list is still empty.
        return !hasData;
    }
}
