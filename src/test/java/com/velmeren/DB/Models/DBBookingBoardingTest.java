/*
 * Robolectric tests of the booking queries, each building its own rows through
 * saveWithoutRelations. The booking helper creates one InService boarding and a new customer per
 * pet, with dates offset from mNow. params() asks for InService boardings in a two-second window
 * around mNow, and names() turns results back into pet names, so the assertions compare ordered
 * name lists.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pair;

import com.velmeren.isskit.Helpers.List.ListHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** The queries the boarding columns and their Overdue sort rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBBookingBoardingTest {
    private static final long DAY = 86_400_000L;
    /**
     * Read once per test instance, so every offset and the window share one instant.
     */
    private final long mNow = System.currentTimeMillis();
    private int mNextId = 1;

    @Test
    public void boardingsInRangeKeepsLiveStaysOfTheServicePetTypeAndName() {
        DBProductService service = new DBProductService();
        service.id = 50;
        service.serviceType = DBProductService.ServiceType.Boarding.getId();
        service.saveWithoutRelations();
        // Only Bella has pet type 1, service 50, a live row and dates covering the window; each of
        // the others differs in exactly one of these.
        booking("Bella", 1, 50, -DAY, DAY, false);
        booking("Belle", 2, 50, -DAY, DAY, false);
        booking("Bea", 1, 51, -DAY, DAY, false);
        booking("Bert", 1, 50, -DAY, DAY, true);
        booking("Ben", 1, 50, DAY, 2 * DAY, false);
        DBBooking.LoadBookingsParams params = params();
        params.searchQuery = "BE";
        params.petTypes = List.of(DBCustomer.PetType.Dog);

        assertEquals(List.of("Bella"), names(DBBooking.boardingsInRange(params, DBProductService.ServiceType.Boarding, null)));
        params.petTypes = null;
        params.sortOrder = DBBooking.LoadBookingsParams.SortOrder.DESC;
        // Without pet type and service filters, only the deleted Bert and the later Ben drop out.
        // Since the three stays share dates, the descending result is reverse name order.
        assertEquals(List.of("Belle", "Bella", "Bea"), names(DBBooking.boardingsInRange(params, null, null)));
    }

    @Test
    public void lateCheckOutsShowWhateverTheRangeWithinTheirEndBounds() {
        // Ada ended two days ago, Bo ends in half a day and Cy in two days, measured against a
        // deadline one day ahead.
        booking("Ada", 1, 50, -3 * DAY, -2 * DAY, false);
        booking("Bo", 1, 50, -DAY, DAY / 2, false);
        booking("Cy", 1, 50, -DAY, 2 * DAY, false);
        DBBooking.LoadBookingsParams params = params();
        Date deadline = new Date(mNow + DAY);

        params.lateCheckoutFlag = true;
        // With the flag set and only an upper bound on the end, the expected result keeps Ada,
        // although her stay lies outside the search window.
        assertEquals(List.of("Ada", "Bo"), names(DBBooking.boardingsInRange(params, null, new Pair<>(null, deadline))));
        params.lateCheckoutFlag = false;
        // With the flag cleared and a lower bound at the deadline, only Cy, ending after it, is
        // expected.
        assertEquals(List.of("Cy"), names(DBBooking.boardingsInRange(params, null, new Pair<>(deadline, null))));
    }

    @Test
    public void anEventDueEarlierTodayIsOverdueUntilALogOfItsTypeFollows() {
        DBBooking booking = booking("Bella", 1, 50, -DAY, DAY, false);
        DBBookingSchedule event = new DBBookingSchedule();
        // Already filled, because saveWithoutRelations stores a new row's own id as mobileId.
        event.bookingId = booking.mobileId;
        event.type = DBBookingLog.Type.Feeding.getId();
        // The test expects timeOfDay 0 to count as already due whenever it runs.
        event.timeOfDay = 0;
        event.saveWithoutRelations();
        // A log of another type must not clear the Feeding event.
        log(booking, DBBookingLog.Type.Cleaning);

        assertTrue(DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Feeding, booking));
        assertFalse(DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Cleaning, booking));

        log(booking, DBBookingLog.Type.Feeding);
        assertFalse(DBBookingSchedule.hasOverdueEvent(DBBookingLog.Type.Feeding, booking));
    }

    private DBBooking.LoadBookingsParams params() {
        DBBooking.LoadBookingsParams params = new DBBooking.LoadBookingsParams(DBBooking.Type.Boarding,
                new Date(mNow - 1000), new Date(mNow + 1000));
        params.addStatus(DBBooking.BookingStatus.InService);
        return params;
    }

    private static List<String> names(List<DBBooking> bookings) {
        return ListHelper.map(bookings, booking -> new com.activeandroid.query.Select().from(DBCustomer.class)
                .where("id = ?", booking.customerId).<DBCustomer>executeSingle().getFullName());
    }

    private void log(DBBooking booking, DBBookingLog.Type type) {
        DBBookingLog log = new DBBookingLog();
        log.bookingId = booking.mobileId;
        log.type = type.getId();
        log.time = new Date();
        log.saveWithoutRelations();
    }

    /** An InService boarding from now + start to now + end of a new pet of the pet type. */
    private DBBooking booking(String pet, int petType, int serviceId, long start, long end, boolean deleted) {
        DBCustomer customer = new DBCustomer();
        customer.id = mNextId++;
        customer.firstName = pet;
        // Writes the pet type as a string value in the customer's custom-field JSON.
        customer.customFieldsValues = "{\"372\":\"" + petType + "\"}";
        customer.saveWithoutRelations();

        DBBooking booking = new DBBooking();
        booking.type = DBBooking.Type.Boarding.getId();
        booking.status = DBBooking.BookingStatus.InService.getId();
        // mNextId keeps customer ids unique within a test, so names() finds exactly one customer
        // per booking.
        booking.customerId = customer.id;
        booking.serviceId = serviceId;
        booking.startDate = new Date(mNow + start);
        booking.endDate = new Date(mNow + end);
        booking.isDeleted = deleted;
        booking.saveWithoutRelations();
        return booking;
    }
}
