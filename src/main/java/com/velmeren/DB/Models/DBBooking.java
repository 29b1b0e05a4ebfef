/*
 * Maps booking rows and answers two queries over them: overlap counts per booking resource, and
 * the filtered, name-sorted boarding list. The Integer columns type and status hold enum ids,
 * which getType and getStatus turn back into Type and BookingStatus. boardingsInRange builds its
 * query from a LoadBookingsParams and can narrow it by service ids read from DBProductService. It
 * then loads the bookings' DBCustomer rows in one query, filters them by name search and pet type,
 * and sorts them by full name.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.DBManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Table(name = "DBBooking", id = "_id")
public class DBBooking extends SyncableEntity {
    public enum Type {
        Boarding(1);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum BookingStatus {
        NotConfirmed(0), Confirmed(1), NotCheckedIn(2), InService(3), CheckedOut(4);

        private final int id;

        BookingStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    @Column
    public Integer type;

    @Column
    public Integer status;

    @Column
    public Integer customerId;

    @Column
    public Integer serviceId;

    @Column
    public Integer bookingResourceId;

    @Column
    public Date startDate;

    @Column
    public Date endDate;

    public Type getType() {
        for (Type value : Type.values()) {
            // A null type, or an id that no constant carries, gives null; a type of 1 gives
            // Boarding.
            if (type != null && value.getId() == type) {
                return value;
            }
        }
        return null;
    }

    public BookingStatus getStatus() {
        for (BookingStatus value : BookingStatus.values()) {
            // A status of 3 gives InService; null or an unknown id such as 7 gives null.
            if (status != null && value.getId() == status) {
                return value;
            }
        }
        return null;
    }

    /**
     * Per bookingResourceId, how many non-deleted bookings of the type have a stay overlapping
     * from..to, leaving out the bookings whose mobileId is excluded.
     */
    public static Map<Integer, Integer> getResourceOverlapCounts(Type type, Date from, Date to, Set<Long> excludedMobileIds) {
        // Two stays overlap when each starts before the other ends. A booking from 10 to 12
        // overlaps 11 to 13 but not 12 to 14, because both comparisons are strict.
        List<DBBooking> bookings = new Select()
                .from(DBBooking.class)
                .where("isDeleted = 0")
                .and("type = ?", type.getId())
                .and("bookingResourceId IS NOT NULL")
                .and("startDate < ?", to)
                .and("endDate > ?", from)
                .execute();

        Map<Integer, Integer> counts = new HashMap<>();
        for (DBBooking booking : bookings) {
            // The exclusion is applied in memory after the query, so excludedMobileIds must not be
            // null.
            if (!excludedMobileIds.contains(booking.mobileId)) {
                // merge starts a resource at 1 and adds 1 for each further booking. A resource
                // with no overlapping booking has no key at all rather than a count of 0.
                counts.merge(booking.bookingResourceId, 1, Integer::sum);
            }
        }
        return counts;
    }

    public static class LoadBookingsParams {
        public enum SortField {
            CUSTOMER_NAME
        }

        public enum SortOrder {
            ASC, DESC
        }

        public static class TimeRange {
            public Date startDate;
            public Date endDate;
            public boolean isResourceMode;
        }

        public final Type type;
        public final TimeRange timeRange = new TimeRange();
        public final List<BookingStatus> statuses = new ArrayList<>();
        public String searchQuery;
        public SortField sortBy = SortField.CUSTOMER_NAME;
        public SortOrder sortOrder = SortOrder.ASC;
        public boolean lateCheckoutFlag;
        public List<DBCustomer.PetType> petTypes = new ArrayList<>();

        /**
         * The status filter is built only from statuses, so each wanted status must be added with
         * addStatus before boardingsInRange runs.
         */
        public LoadBookingsParams(Type type, Date startDate, Date endDate) {
            this.type = type;
            timeRange.startDate = startDate;
            timeRange.endDate = endDate;
        }

        public void addStatus(BookingStatus status) {
            statuses.add(status);
        }
    }

    /**
     * Non-deleted bookings of the params' type and statuses whose stay overlaps the range; a late
     * check-out shows whatever the range. Narrowed by the service type, the pet types and the pet's
     * name when given, and by lateCheckoutOptions: end date at or after first, before second.
     * Sorted by the pet's name; the list may be sorted again by the caller.
     */
    public static List<DBBooking> boardingsInRange(LoadBookingsParams params, DBProductService.ServiceType serviceType, Pair<Date, Date> lateCheckoutOptions) {
        // The status ids are passed as bound arguments in the same order as the placeholders built
        // for their count.
        List<Integer> statusIds = ListHelper.map(params.statuses, BookingStatus::getId);
        From query = new Select()
                .from(DBBooking.class)
                .where("isDeleted = 0")
                .and("type = ?", params.type.getId())
                .and(DBManager.buildInClause("status", statusIds.size()), statusIds.toArray());

        // With the late-checkout flag set, the range test is skipped, so a booking is shown
        // whatever its dates. The lateCheckoutOptions bounds below can still limit its end date.
        if (!params.lateCheckoutFlag) {
            query.and("startDate < ?", params.timeRange.endDate)
                    .and("endDate > ?", params.timeRange.startDate);
        }

        // Each bound is optional. For example, first at 10:00 with second null keeps the bookings
        // that end at 10:00 or later.
        if (lateCheckoutOptions != null && lateCheckoutOptions.first != null) {
            query.and("endDate >= ?", lateCheckoutOptions.first);
        }

        if (lateCheckoutOptions != null && lateCheckoutOptions.second != null) {
            query.and("endDate < ?", lateCheckoutOptions.second);
        }

        if (serviceType != null) {
            // Service ids come from the non-deleted services of the wanted type. A booking whose
            // serviceId is null does not pass the IN test.
            List<DBProductService> services = new Select()
                    .from(DBProductService.class)
                    .where("isDeleted = 0")
                    .and("serviceType = ?", serviceType.getId())
                    .execute();
            List<Integer> serviceIds = ListHelper.map(services, service -> service.id);
            query.and(DBManager.buildInClause("serviceId", serviceIds.size()), serviceIds.toArray());
        }

        List<DBBooking> bookings = query.execute();

        // The customer ids are taken from the loaded bookings. The second query fetches the
        // matching customers, and toMap keys them by id so each booking can look up its customer.
        List<Integer> customerIds = ListHelper.map(bookings, booking -> booking.customerId);
        Map<Integer, DBCustomer> customers = ListHelper.toMap(
                new Select()
                        .from(DBCustomer.class)
                        .where(DBManager.buildInClause("id", customerIds.size()), customerIds.toArray())
                        .execute(),
                customer -> customer.id);

        // The query is lowercased once with Locale.ROOT and matched as a substring of the
        // lowercased full name. An empty query means no search.
        String search = TextUtils.isEmpty(params.searchQuery) ? null : params.searchQuery.toLowerCase(Locale.ROOT);
        Map<DBBooking, String> names = new HashMap<>();
        List<DBBooking> result = new ArrayList<>();

        for (DBBooking booking : bookings) {
            DBCustomer customer = customers.get(booking.customerId);
            // A booking whose customer was not loaded gets an empty name. Any search then drops
            // it, and in ascending order it sorts before the named bookings.
            String name = customer != null ? customer.getFullName() : "";

            if (search != null && !name.toLowerCase(Locale.ROOT).contains(search)) {
                continue;
            }

            // A pet type filter drops the bookings whose customer is missing, or whose pet type
            // field is unset, unparseable or not in the list.
            if (params.petTypes != null && !params.petTypes.isEmpty() && (customer == null
                    || !params.petTypes.contains(customer.getPetType(customer.getCustomFieldsValues())))) {
                continue;
            }

            // The name is kept per booking so the sort can read it without looking up customers
            // again.
            names.put(booking, name);
            result.add(booking);
        }

        // Names compare case-insensitively, so "anna" sorts before "Bob"; DESC reverses that
        // order.
        Comparator<DBBooking> byName = Comparator.comparing(names::get, String.CASE_INSENSITIVE_ORDER);
        result.sort(params.sortOrder == LoadBookingsParams.SortOrder.DESC ? byName.reversed() : byName);

        return result;
    }
}
