/*
 * Shows one status column of boarding bookings in a grid and passes its row events on to a
 * listener. reloadData puts the column into the Reload state, which shows a small spinner as the
 * title button. It then runs on a background thread: it builds query parameters from the current
 * status, date, service, search, pet-type and sort fields, loads the bookings, moves overdue ones
 * first where asked, and counts occupancy. submitData hands the rows to the adapter on the UI
 * thread and returns to Default. The filter fields are written by setFilters and setNextSortOption
 * on the caller's thread and read by the background task, and both setters start a reload.
 */
package com.velmeren.UI.Modules.Booking.Boarding.List;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import androidx.core.util.Pair;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBooking.BookingStatus;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingMasterFragment;
import com.velmeren.UI.Modules.Booking.Boarding.Settings.BoardingAdditionalSettingsFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.GridViewWithHeaderAndFooter;
import com.velmeren.UI.Shared.Controls.FontAwesomeGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BoardingListFragment extends ICFragment {
    private ProgressBar mReloadProgressView;
    protected GridViewWithHeaderAndFooter mGridView;
    protected StatusFilter mStatusFilter;
    /**
     * Null until the first setState; getState reports null as Default.
     */
    private State mState;

    /**
     * Replaced by buildBookingModels on every reload with only the occupancy set; the parent view
     * sums it across its columns.
     */
    private BoardingMasterFragment.StatsInfo mStatsInfo;


    public enum State {
        Reload, Default
    }

    /**
     * CheckedIn and LateCheckOut both query InService bookings and differ only through
     * lateCheckoutFlag and the deadline bounds built in buildLateCheckoutOptions, while
     * NotCheckedIn also pulls Confirmed and NotConfirmed bookings.
     */
    public enum StatusFilter {
        NotCheckedIn(R.string.boarding_count_not_ckecked_in, BookingStatus.NotCheckedIn),
        CheckedIn(R.string.boarding_count_in_service, BookingStatus.InService),
        LateCheckOut(R.string.boarding_count_late_check_out, BookingStatus.InService),
        CheckedOut(R.string.boarding_count_checked_out, BookingStatus.CheckedOut);

        private final int mTitleResourceId;
        private final BookingStatus mStatus;

        StatusFilter(int titleResourceId, BookingStatus status) {
            mTitleResourceId = titleResourceId;
            mStatus = status;
        }

        public int getTitleResourceId() {
            return mTitleResourceId;
        }

        public BookingStatus getStatus() {
            return mStatus;
        }
    }

    /**
     * Each option carries its own id, a button style attribute and the id of the option after it,
     * giving the cycle CustomerNameAsc, CustomerNameDesc, Overdue, then back to CustomerNameAsc.
     */
    public enum SortOption {
        CustomerNameAsc(1, com.velmeren.isskit.R.attr.ic_theme_alpha_asc_button_style, 2),
        CustomerNameDesc(2, com.velmeren.isskit.R.attr.ic_theme_alpha_desc_button_style, 3),
        Overdue(3, com.velmeren.isskit.R.attr.ic_theme_overdue_button_style, 1);
        private final int id;
        private final int styleId;
        private final int nextId;

        SortOption(int optionId, int buttonStyleId, int nextOptionId) {
            id = optionId;
            styleId = buttonStyleId;
            nextId = nextOptionId;
        }

        /**
         * Overdue gets the Material glyph button and the two name sorts get the Font Awesome one,
         * each styled by the option's attribute.
         */
        public Button createButton(Context context) {
            if (this == SortOption.Overdue) {
                return new MaterialGlyphButton(context, null, styleId);
            } else {
                return new FontAwesomeGlyphButton(context, null, styleId);
            }
        }

        /**
         * In small list mode Overdue is skipped: from CustomerNameDesc the next id is 3, Overdue,
         * so it moves on to id 1, CustomerNameAsc. From Overdue the next is CustomerNameAsc in
         * either mode.
         */
        public SortOption getNext(boolean smallListMode) {
            if (!smallListMode)
                return withId(nextId);

            SortOption option = withId(nextId);
            return (option == SortOption.Overdue) ? withId(option.nextId) : option;
        }

        /**
         * Linear search over the values; returns null for an id no option has, which the fixed
         * nextId values never produce.
         */
        public static SortOption withId(int optionId) {
            for (SortOption option : SortOption.values()) {
                if (option.id == optionId) {
                    return option;
                }
            }
            return null;
        }
    }

    /**
     * A null service type or search query goes to the query as is; the date filter starts at Today
     * and is only ever replaced by a non-null value.
     */
    private DBProductService.ServiceType mServiceTypeFilter = null;
    private List<DBCustomer.PetType> mSelectedPetTypes = new ArrayList<>();
    private String mSearchQuery = null;
    private DateFilterFragment.DateFilter mDateFilter = new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today);
    private SortOption mSortOption = SortOption.CustomerNameAsc;

    public interface EventListener extends ICFragment.EventListener {
        void onStateChanged();

        void onDataDidChange();

        void onChangeStatus(DBBooking booking);

        void onPreviousStatus(DBBooking booking);

        void onBookingSelected(DBBooking booking);
    }

    public State getState() {
        return mState == null ? State.Default : mState;
    }

    /**
     * The listener is told before the title button changes, and it sees the new state through
     * getState; any state other than Default shows the spinner.
     */
    public void setState(State state) {
        mState = state;

        EventListener listener = getEventListener();
        if (listener != null) {
            listener.onStateChanged();
        }

        if (state == State.Default) {
            //
            // remove title button when reloading is finished
            //
            getNavigationItem().setTitleButton(null);
        } else {
            //
            // display animation progress view when reloading data
            //
            getNavigationItem().setTitleButton(mReloadProgressView);
        }
    }

    public BoardingMasterFragment.StatsInfo getStatsInfo() {
        return mStatsInfo;
    }

    public void setStatsInfo(BoardingMasterFragment.StatsInfo info) {
        mStatsInfo = info;
    }

    public boolean isDefaultState() {
        return getState() == State.Default;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_list, container, false);

        mGridView = view.findViewById(R.id.listView);

        // Built once per view and attached as the title button only while reloading; its 24 by 24
        // size is in pixels, as ViewGroup.LayoutParams takes.
        mReloadProgressView = new ProgressBar(view.getContext(), null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(24, 24);
        mReloadProgressView.setLayoutParams(layoutParams);

        // The adapter is the only store of rows: getDataCount, getSortOption and getTitle all read
        // its count.
        mGridView.setAdapter(createBoardingListAdapter());

        return view;
    }

    private BoardingListAdapter createBoardingListAdapter() {
        BoardingListAdapter adapter = new BoardingListAdapter();
        adapter.setListener(new BoardingListAdapter.EventListener() {
            @Override
            public void onBookingSelected(DBBooking booking) {
                BoardingListFragment.this.onBookingSelected(booking);
            }

            @Override
            public void onChangeStatus(DBBooking booking) {
                BoardingListFragment.this.onChangeStatus(booking);
            }

            @Override
            public void onPreviousStatus(DBBooking booking) {
                BoardingListFragment.this.onPreviousStatus(booking);
            }
        });
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the column each time it returns to the foreground, not only when filters
        // change.
        reloadData();
    }

    public void setStatusFilter(StatusFilter statusFilter) {
        mStatusFilter = statusFilter;
    }

    public String getTitle() {
        // Fills the column's title string with the current row count; setStatusFilter must have
        // been called first.
        return LocalizationManager.getString(mStatusFilter.getTitleResourceId(), getDataCount());
    }

    public SortOption getSortOption() {
        // No sort option, and so no sort button, while the column has zero or one row.
        return (getDataCount() > 1) ? mSortOption : null;
    }

    public int getDataCount() {
        // Zero before onCreateView has attached the grid.
        return mGridView != null ? mGridView.getAdapter().getCount() : 0;
    }

    public void setNextSortOption() {
        // Small list mode, which skips Overdue, applies to every column except CheckedIn, and to
        // CheckedIn as well in compact mode.
        boolean smallListMode = mStatusFilter != StatusFilter.CheckedIn || BoardingMasterFragment.isCompactMode();
        mSortOption = mSortOption.getNext(smallListMode);

        reloadData();
    }

    public void reloadData() {
        // Before onCreateView there is no grid to fill, so the call is dropped and onResume loads
        // later.
        if (mGridView == null) {
            return;
        }

        setState(State.Reload);

        ThreadsHelper.runOnBackground(() -> {
            // Overdue ordering applies only to the CheckedIn column; other columns keep the
            // query's name order.
            boolean isInService = (mStatusFilter == StatusFilter.CheckedIn);

            DBBooking.LoadBookingsParams params = buildLoadBookingsParams();
            List<DBBooking> bookings = DBBooking.boardingsInRange(
                    params, mServiceTypeFilter, buildLateCheckoutOptions());

            if ((mSortOption == SortOption.Overdue) && (isInService)) {
                // A booking counts as overdue if any of its cleaning, feeding, exercise or medical
                // events is overdue. The comparator returns 0 within each group, so it only sets
                // overdue bookings ahead of the rest.
                bookings.sort((lhs, rhs) -> {
                    boolean lhsIsOverdue = DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Cleaning, lhs)
                            || DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Feeding, lhs)
                            || DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Exercise, lhs)
                            || DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Medical, lhs);
                    boolean rhsIsOverdue = DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Cleaning, rhs)
                            || DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Feeding, rhs)
                            || DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Exercise, rhs)
                            || DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Medical, rhs);

                    return (lhsIsOverdue && !rhsIsOverdue) ? -1 :
                            (!lhsIsOverdue && rhsIsOverdue) ? 1 : 0;
                });
            }

            submitData(buildBookingModels(bookings));
        });
    }

    private List<BoardingListAdapter.DataModel> buildBookingModels(List<DBBooking> bookings) {
        BoardingMasterFragment.StatsInfo statsInfo = new BoardingMasterFragment.StatsInfo();
        List<BoardingListAdapter.DataModel> models = new ArrayList<>();
        // The same range the query used, so occupancy is clipped to it.
        Pair<Date, Date> dateRange = mDateFilter.getDateRange();

        int occupancyCount = 0;
        Date dateFrom = dateRange.first;
        Date dateTo = dateRange.second;

        for (DBBooking booking : bookings) {
            Date startDate = booking.startDate;
            Date endDate = booking.endDate;

            // Only bookings with a resource, both dates and an overlap with the range add to
            // occupancy; every booking still becomes a row below.
            if (booking.bookingResourceId != null &&
                    startDate != null &&
                    endDate != null &&
                    endDate.after(dateFrom) &&
                    startDate.before(dateTo)) {
                boolean endsOutsideDateRange = dateTo.before(endDate);

                // A stay that began before the range is counted from dateFrom.
                if (dateFrom.after(startDate)) {
                    startDate = dateFrom;
                }

                // A stay that runs past dateTo is counted only up to dateTo.
                occupancyCount += (int) DateUtil.getCalendarDays(startDate, endsOutsideDateRange ? dateTo : endDate);

                // One day comes off a stay that ends inside the range or on dateTo's date; a stay
                // running on past that date keeps its full count.
                if (!endsOutsideDateRange || DateUtil.isSameDate(dateTo, endDate)) {
                    occupancyCount -= 1;
                }
            }

            models.add(new BoardingListAdapter.DataModel(booking, mStatusFilter, mDateFilter));
        }

        // Each reload replaces the stats with a fresh object holding only this column's occupancy.
        statsInfo.setOccupancy(occupancyCount);
        setStatsInfo(statsInfo);

        return models;
    }

    private DBBooking.LoadBookingsParams buildLoadBookingsParams() {
        Pair<Date, Date> dateRange = mDateFilter.getDateRange();

        DBBooking.LoadBookingsParams params = new DBBooking.LoadBookingsParams(DBBooking.Type.Boarding, dateRange.first, dateRange.second);
        BookingStatus bookingStatus = mStatusFilter.getStatus();
        params.addStatus(bookingStatus);
        // The not-checked-in column also covers confirmed and unconfirmed bookings.
        if(bookingStatus == BookingStatus.NotCheckedIn){
            params.addStatus(BookingStatus.Confirmed);
            params.addStatus(BookingStatus.NotConfirmed);
        }
        params.timeRange.isResourceMode = false;
        params.searchQuery = mSearchQuery;
        // The database sorts by customer name in every mode; Overdue gets ascending order here and
        // is re-sorted in memory afterwards.
        params.sortBy = DBBooking.LoadBookingsParams.SortField.CUSTOMER_NAME;
        params.lateCheckoutFlag = mStatusFilter == StatusFilter.LateCheckOut;
        // Hands over the same list object that setFilters stored.
        params.petTypes = mSelectedPetTypes;
        params.sortOrder = (mSortOption == SortOption.CustomerNameDesc) ?
                DBBooking.LoadBookingsParams.SortOrder.DESC :
                DBBooking.LoadBookingsParams.SortOrder.ASC;

        return params;
    }

    private Pair<Date, Date> buildLateCheckoutOptions() {
        Pair<Date, Date> options = null;

        // Returns null when the late check-out setting is off, when there is no current company,
        // and for the NotCheckedIn and CheckedOut columns.
        if (!BoardingAdditionalSettingsFragment.shouldShowLateCheckoutAppointments()) {
            return null;
        }

        boolean isLateCheckOut = (mStatusFilter == StatusFilter.LateCheckOut);
        boolean isInService = (mStatusFilter == StatusFilter.CheckedIn);

        DBCompany company = DBCompany.currentCompany();

        if (company != null && (isLateCheckOut || isInService)) {
            DBCompany.BoardingSettings settings = company.getBoardingSettings();
            // The deadline is now plus the company's check-out grace time in minutes; a grace time
            // of 30 at 10:00 gives 10:30.
            Date deadline = DateUtil.addMinutesToDate(DateUtil.now(), settings.getCheckOutGraceTime());

            // LateCheckOut passes the deadline as the second bound and CheckedIn as the first,
            // each with the other side null.
            if (isLateCheckOut) {
                options = new Pair<>(null, deadline);
            }

            if (isInService) {
                options = new Pair<>(deadline, null);
            }
        }

        return options;
    }

    private void submitData(final List<BoardingListAdapter.DataModel> data) {
        ThreadsHelper.runOnUiThread(() -> {
            // The column may have left its screen while the rows were loading.
            if (!isAdded()) {
                return;
            }
            // Rows reach the adapter only if it is a BoardingListAdapter; the state still returns
            // to Default and the listener is notified either way.
            ListAdapter adapter = mGridView.getAdapter();
            if(adapter instanceof BoardingListAdapter) {
                BoardingListAdapter boardingListAdapter = (BoardingListAdapter)adapter;
                // The adapter gets the child fragment manager on every submit, before the data.
                boardingListAdapter.setFragmentManager(getChildFragmentManager());
                boardingListAdapter.submitData(data);
            }
            mGridView.setSelected(false);
            setState(State.Default);

            onDataDidChange();
        });
    }

    public void setFilters(DateFilterFragment.DateFilter dateFilter, DBProductService.ServiceType serviceType, String searchQuery, List<DBCustomer.PetType> selectedPetTypes) {
        if (dateFilter != null) {
            // A null date filter keeps the previous one; the other three filters are replaced even
            // by null.
            mDateFilter = dateFilter;
        }
        mServiceTypeFilter = serviceType;
        mSearchQuery = searchQuery;
        mSelectedPetTypes = selectedPetTypes;
        reloadData();
    }

    private void onDataDidChange() {
        EventListener listener = getEventListener();
        if (listener != null) {
            listener.onDataDidChange();
        }
    }

    public void onChangeStatus(DBBooking booking) {
        EventListener listener = getEventListener();
        if (listener != null) {
            listener.onChangeStatus(booking);
        }
    }

    public void onPreviousStatus(DBBooking booking) {
        EventListener listener = getEventListener();
        if (listener != null) {
            listener.onPreviousStatus(booking);
        }
    }

    public void onBookingSelected(DBBooking booking) {
        EventListener listener = getEventListener();
        if (listener != null) {
            listener.onBookingSelected(booking);
        }
    }

    public EventListener getEventListener() {
        // Casts whatever listener was set; one that does not implement this EventListener makes
        // the cast throw ClassCastException.
        return (EventListener) getListener();
    }
}
