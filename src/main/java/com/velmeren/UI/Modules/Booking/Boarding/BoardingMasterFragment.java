/*
 * Hosts the boarding board and keeps its search field, stats line, empty state and progress
 * indicator in step with one BoardingMasterListFragment child. Search text goes to the child as
 * filters. The child's columns call back through the EventListener methods, which change a
 * booking's status, save it and make the child reload. After a state or data change, and on
 * resume, invalidate asks the child to refresh, then reads its stats, empty-state flag and
 * reloading flag into the views.
 */
package com.velmeren.UI.Modules.Booking.Boarding;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBooking.BookingStatus;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Boarding.List.BoardingListFragment;
import com.velmeren.UI.Modules.Booking.Boarding.List.BoardingMasterListFragment;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The boarding board: a search field, the stats line and the status columns of
 * BoardingMasterListFragment, whose columns report here.
 */
public class BoardingMasterFragment extends ICFragment implements BoardingListFragment.EventListener {
    /**
     * The same instance serves every view this fragment creates, so filters set on it carry over
     * between views.
     */
    private final BaseBoardingMasterViewFragment mViewFragment = new BoardingMasterListFragment();

    private TextView mStatsView;
    private TextView mEmptyStateView;
    private View mProgressView;

    public static class StatsInfo {
        private final int mTotal;
        /**
         * Occupancy is set after construction, while total is fixed at construction; the
         * no-argument form starts both at 0.
         */
        private int mOccupancy;

        public StatsInfo() {
            this(0);
        }

        public StatsInfo(int total) {
            mTotal = total;
        }

        public int getTotal() {
            return mTotal;
        }

        public int getOccupancy() {
            return mOccupancy;
        }

        public void setOccupancy(int occupancy) {
            mOccupancy = occupancy;
        }
    }

    /**
     * True on a narrow screen: smallest width under 600dp.
     */
    public static boolean isCompactMode() {
        // A phone 411dp wide is compact; a tablet 600dp wide is not.
        return ActivityManagerBase.getApplicationContext().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_master, container, false);

        mStatsView = view.findViewById(R.id.boarding_stats);
        mEmptyStateView = view.findViewById(R.id.boarding_empty_state);
        mProgressView = view.findViewById(R.id.boarding_progress);

        EditText searchView = view.findViewById(R.id.boarding_search);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null date filter keeps the current one, but setFilters replaces the service
                // type and pet types with null on each text change.
                mViewFragment.setFilters(null, null, s.toString(), null);
            }
        });

        // The view fragment hands this listener to its columns when it creates its view.
        mViewFragment.setListener(this);
        // replace swaps out any child already in the container, so a rebuilt view holds one copy
        // of the view fragment.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.boarding_view_container, mViewFragment)
                .commit();

        return view;
    }

    /**
     * Settings may have changed on another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The child rereads its settings before invalidate copies its state into the views.
        mViewFragment.onSettingsChanged();
        invalidate();
    }

    @Override
    public void onStateChanged() {
        invalidate();
    }

    @Override
    public void onDataDidChange() {
        invalidate();
    }

    /**
     * NotConfirmed, Confirmed and NotCheckedIn go to InService, InService to CheckedOut.
     */
    @Override
    public void onChangeStatus(DBBooking booking) {
        BookingStatus status = booking.getStatus();
        if (status == BookingStatus.InService) {
            // An InService booking is checked out, for example. CheckedOut, and a status that maps
            // to no constant, are left unchanged.
            saveStatus(booking, BookingStatus.CheckedOut);
        } else if (status != null && status != BookingStatus.CheckedOut) {
            saveStatus(booking, BookingStatus.InService);
        }
    }

    /**
     * CheckedOut goes back to InService, InService to NotCheckedIn.
     */
    @Override
    public void onPreviousStatus(DBBooking booking) {
        BookingStatus status = booking.getStatus();
        if (status == BookingStatus.CheckedOut) {
            saveStatus(booking, BookingStatus.InService);
        } else if (status == BookingStatus.InService) {
            // NotConfirmed, Confirmed and NotCheckedIn have no earlier step, so they stay as they
            // are.
            saveStatus(booking, BookingStatus.NotCheckedIn);
        }
    }

    /**
     * No booking screen is part of this code, so none is opened.
     */
    @Override
    public void onBookingSelected(DBBooking booking) {
    }

    private void saveStatus(DBBooking booking, BookingStatus status) {
        booking.status = status.getId();
        // The save runs on the calling thread before the reload, so the reload query sees the new
        // status.
        booking.saveWithRelations();
        // Reloads with the current filters, so the booking moves to the column of its new status.
        mViewFragment.onFiltersChanged();
    }

    private void invalidate() {
        // Callbacks can arrive when the fragment has no view. Without a view, the view fields can
        // be unset or belong to an old layout.
        if (getView() == null) {
            return;
        }

        mViewFragment.invalidateView();

        StatsInfo info = mViewFragment.getStatsInfo();
        // A null stats object clears the text. Otherwise occupancy and total fill the string's two
        // arguments, in that order.
        mStatsView.setText(info == null ? "" : LocalizationManager.getString(R.string.boarding_stats, info.getOccupancy(), info.getTotal()));
        mEmptyStateView.setVisibility(mViewFragment.isEmptyStateVisible() ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(mViewFragment.isDataReloading() ? View.VISIBLE : View.GONE);
    }
}
