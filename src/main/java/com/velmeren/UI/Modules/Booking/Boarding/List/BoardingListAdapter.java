/*
 * Shows one status column's bookings as cards in a list or grid. A caller builds DataModel
 * objects, which read the pet's and the resource's names from the database, then passes them to
 * submitData, which replaces the cards and redraws. getView fills each card from its model and
 * routes clicks on the card and its buttons to the EventListener. The model's status decides which
 * of the next and previous buttons appear.
 */
package com.velmeren.UI.Modules.Booking.Boarding.List;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The cards of one status column: the pet, the stay's dates and the resource, with buttons that
 * move the booking to the next or the previous status where the column's status has one.
 */
public class BoardingListAdapter extends BaseAdapter {
    /**
     * Set through setListener; a click made while no listener is set does nothing.
     */
    public interface EventListener {
        void onBookingSelected(DBBooking booking);

        void onChangeStatus(DBBooking booking);

        void onPreviousStatus(DBBooking booking);
    }

    /**
     * A card's booking with its pet's name and resource's name, read when the model is built (on
     * the column's background thread). The cards show the stay's own dates, so the date filter is
     * not kept.
     */
    public static class DataModel {
        final DBBooking booking;
        /**
         * Decides which of the card's two move buttons are shown.
         */
        final BoardingListFragment.StatusFilter statusFilter;
        final String petName;
        final String resourceName;

        public DataModel(DBBooking booking, BoardingListFragment.StatusFilter statusFilter, DateFilterFragment.DateFilter dateFilter) {
            this.booking = booking;
            this.statusFilter = statusFilter;

            DBCustomer customer = booking.customerId == null ? null : new Select()
                    .from(DBCustomer.class)
                    .where("id = ?", booking.customerId)
                    .executeSingle();
            // Empty when the booking has no customer id or no customer row matches it.
            petName = customer != null ? customer.getFullName() : "";

            // Same pattern as the customer lookup: a null id skips the query, and no match leaves
            // the name empty.
            DBBookingResources resource = booking.bookingResourceId == null ? null : new Select()
                    .from(DBBookingResources.class)
                    .where("id = ?", booking.bookingResourceId)
                    .executeSingle();
            resourceName = resource != null ? resource.toString() : "";
        }
    }

    /**
     * The adapter's own list: submitData copies the given elements into it, so later changes to
     * the caller's list reach the cards only through the next submit.
     */
    private final List<DataModel> mData = new ArrayList<>();
    private EventListener mListener;
    private FragmentManager mFragmentManager;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Replaces the cards.
     */
    public void submitData(List<DataModel> data) {
        mData.clear();
        mData.addAll(data);
        // Without this, the attached view keeps drawing the old count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DataModel getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id can name a different booking after submitData changes
        // the cards.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled card still carries the last booking's texts, visibility and click handlers,
        // so every one of them is set again below, each button's visibility in both cases.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_boarding_card, parent, false);
        DataModel model = getItem(position);
        DBBooking booking = model.booking;

        ((TextView) view.findViewById(R.id.boarding_card_name)).setText(model.petName);
        ((TextView) view.findViewById(R.id.boarding_card_dates)).setText(view.getContext().getString(
                R.string.boarding_card_dates, format(booking.startDate), format(booking.endDate)));
        ((TextView) view.findViewById(R.id.boarding_card_resource)).setText(model.resourceName);

        // Only checked-out stays have no next status; only not-checked-in ones have no previous.
        View next = view.findViewById(R.id.boarding_card_next);
        next.setVisibility(model.statusFilter != BoardingListFragment.StatusFilter.CheckedOut ? View.VISIBLE : View.GONE);
        // The lambda captures this card's booking and replaces the handler of whatever booking the
        // recycled view showed before.
        next.setOnClickListener(v -> {
            if (mListener != null) mListener.onChangeStatus(booking);
        });

        View previous = view.findViewById(R.id.boarding_card_previous);
        previous.setVisibility(model.statusFilter != BoardingListFragment.StatusFilter.NotCheckedIn ? View.VISIBLE : View.GONE);
        previous.setOnClickListener(v -> {
            if (mListener != null) mListener.onPreviousStatus(booking);
        });

        view.setOnClickListener(v -> {
            if (mListener != null) mListener.onBookingSelected(booking);
        });

        return view;
    }

    private static String format(Date date) {
        // A null date shows as an empty string; other dates use the default locale's short date
        // and short time.
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }
}
