package com.velmeren.UI.Modules.Booking.Boarding;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of the boarding board. It holds the board's filters; BoardingMasterFragment sets them
 * and asks it for its stats and state.
 */
public abstract class BaseBoardingMasterViewFragment extends ICFragment {
    protected DateFilterFragment.DateFilter mDateFilter = new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today);
    protected DBProductService.ServiceType mServiceType;
    protected String mSearchQuery;
    protected List<DBCustomer.PetType> mPetTypes = new ArrayList<>();

    /**
     * A null dateFilter keeps the current one; the other filters are replaced, null included.
     */
    public void setFilters(DateFilterFragment.DateFilter dateFilter, DBProductService.ServiceType serviceType, String searchQuery, List<DBCustomer.PetType> petTypes) {
        if (dateFilter != null) {
            mDateFilter = dateFilter;
        }
        mServiceType = serviceType;
        mSearchQuery = searchQuery;
        mPetTypes = petTypes;
        onFiltersChanged();
    }

    /** Refreshes titles and buttons from the current data. */
    public abstract void invalidateView();

    public abstract void onSettingsChanged();

    /** Reloads the data with the current filters. */
    protected abstract void onFiltersChanged();

    public abstract BoardingMasterFragment.StatsInfo getStatsInfo();

    public abstract boolean isDataReloading();

    public abstract boolean isEmptyStateVisible();
}
