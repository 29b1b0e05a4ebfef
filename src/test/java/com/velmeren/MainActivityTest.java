/*
 * Drives MainActivity under Robolectric and checks the boarding board: four status columns of
 * today's boardings, per-column sort buttons, search, occupancy stats, card status buttons, the
 * late check-out setting, and the board's return after other screens. Every test saves company 7
 * with its boarding settings, then saves resources and bookings timed relative to now, starts the
 * activity, and waits in await until the progress view is gone. Columns are read by collecting
 * shown, non-empty TextViews under a container, so titles, sort buttons, card names and resource
 * names appear in view order.
 */
package com.velmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBooking.BookingStatus;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.UI.Modules.Booking.Boarding.Settings.BoardingAdditionalSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The app's start: the boarding board with its status columns, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Offsets in milliseconds that the booking helper adds to the current time.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Set by start and reused by tests that pause and resume the same activity.
     */
    private ActivityController<MainActivity> mController;
    /**
     * A counter shared by resource and customer ids, so no two rows a test saves share an id.
     */
    private int mNextId = 1;

    @Before
    public void setUp() {
        // The board reads the session's company, whose row carries boarding settings JSON with a
        // check-out grace time of 60.
        UserSession.getInstance().setCurrentCompanyId(7);
        DBCompany company = new DBCompany();
        company.id = 7;
        company.boardingSettings = "{\"checkOutGraceTime\":60}";
        company.saveWithoutRelations();
    }

    @Test
    public void appStartsOnTheBoardWithFourTitledColumns() {
        // A single not-checked-in boarding for today; the other three columns still show, each
        // with a count of 0.
        booking("Bella", BookingStatus.NotCheckedIn, 0, DAY, null);

        MainActivity activity = start();

        List<String> texts = texts(activity.findViewById(android.R.id.content));
        // Titles carry each column's count. containsAll ignores order and any other text on
        // screen.
        assertTrue(texts.containsAll(List.of("Not checked in (1)", "Checked in (0)", "Late check-out (0)", "Checked out (0)")));
    }

    @Test
    public void eachColumnListsTodaysBoardingsOfItsStatus() {
        // Not confirmed, confirmed and not checked in all fall in the first column. Dot starts two
        // days ahead, so no column lists it.
        booking("Ann", BookingStatus.NotConfirmed, 0, DAY, null);
        booking("Bob", BookingStatus.Confirmed, 0, DAY, null);
        booking("Cid", BookingStatus.NotCheckedIn, 0, DAY, null);
        booking("Dot", BookingStatus.NotCheckedIn, DAY + DAY, 3 * DAY, null);
        // Eve ends in two days and stays checked in. Fay ends half an hour from now and is
        // expected in the late check-out column.
        booking("Eve", BookingStatus.InService, -DAY, 2 * DAY, null);
        booking("Fay", BookingStatus.InService, -DAY, HOUR / 2, null);
        booking("Gus", BookingStatus.CheckedOut, -DAY, 0, null);

        MainActivity activity = start();

        // Only the first column holds more than one card, and only it shows the "A-Z" sort button.
        assertEquals(List.of("Not checked in (3)", "A-Z", "Ann", "Bob", "Cid"), column(activity, R.id.not_check_in_container));
        assertEquals(List.of("Checked in (1)", "Eve"), column(activity, R.id.in_service_container));
        assertEquals(List.of("Late check-out (1)", "Fay"), column(activity, R.id.late_check_out_container));
        assertEquals(List.of("Checked out (1)", "Gus"), column(activity, R.id.checked_out_container));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1024dp-h768dp-land")
    public void sortButtonCyclesNamesAndOverdueOnTheCheckedInColumn() {
        booking("Alf", BookingStatus.InService, -DAY, 2 * DAY, null);
        DBBooking overdue = booking("Bea", BookingStatus.InService, -DAY, 2 * DAY, null);
        booking("Cas", BookingStatus.InService, -DAY, 2 * DAY, null);
        // Bea gets a feeding schedule at time of day 0, linked through the booking's mobileId. The
        // Overdue order puts her first, then Alf and Cas by name.
        DBBookingSchedule feeding = new DBBookingSchedule();
        feeding.bookingId = overdue.mobileId;
        feeding.type = DBBookingLog.Type.Feeding.getId();
        feeding.timeOfDay = 0;
        feeding.saveWithoutRelations();

        MainActivity activity = start();

        assertEquals(List.of("Checked in (3)", "A-Z", "Alf", "Bea", "Cas"), column(activity, R.id.in_service_container));
        // Each tap moves the cycle A-Z, Z-A, Overdue and back to A-Z; the button's label names the
        // current order.
        click(activity, R.id.in_service_container, "A-Z");
        assertEquals(List.of("Checked in (3)", "Z-A", "Cas", "Bea", "Alf"), column(activity, R.id.in_service_container));
        click(activity, R.id.in_service_container, "Z-A");
        assertEquals(List.of("Checked in (3)", "Overdue", "Bea", "Alf", "Cas"), column(activity, R.id.in_service_container));
        click(activity, R.id.in_service_container, "Overdue");
        assertEquals(List.of("Checked in (3)", "A-Z", "Alf", "Bea", "Cas"), column(activity, R.id.in_service_container));
    }

    @Test
    public void searchNarrowsEveryColumnAndTheStats() {
        // Occupancy starts at 2 of 8: two checked-in boardings, with resource capacities of 3 + 5.
        int kennel = resource("Kennel", 3);
        int suite = resource("Suite", 5);
        booking("Bella", BookingStatus.InService, -DAY, 2 * DAY, kennel);
        booking("Rex", BookingStatus.InService, -DAY, 2 * DAY, suite);
        booking("Rosie", BookingStatus.NotCheckedIn, 0, DAY, null);
        MainActivity activity = start();
        assertEquals("Occupancy 2 of 8", text(activity, R.id.boarding_stats));

        ((EditText) activity.findViewById(R.id.boarding_search)).setText("el");
        await(activity);

        // Search "el" keeps only Bella, whose card shows her resource Kennel. Rex and Rosie drop
        // out, the empty first column loses its sort button, and the stats count only Kennel's
        // capacity of 3.
        assertEquals(List.of("Not checked in (0)"), column(activity, R.id.not_check_in_container));
        assertEquals(List.of("Checked in (1)", "Bella", "Kennel"), column(activity, R.id.in_service_container));
        assertEquals("Occupancy 1 of 3", text(activity, R.id.boarding_stats));
    }

    @Test
    public void statsCountCapacityAndOccupancyWithAnEmptyStateWithoutBookings() {
        int kennel = resource("Kennel", 3);
        resource("Suite", 5);
        MainActivity activity = start();
        assertEquals("Occupancy 0 of 8", text(activity, R.id.boarding_stats));
        // With no bookings the empty-state view shows, while the capacity still sums every
        // resource.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boarding_empty_state).getVisibility());

        booking("Bella", BookingStatus.InService, -DAY, 2 * DAY, kennel);
        booking("Rex", BookingStatus.NotCheckedIn, 0, DAY, kennel);
        booking("Max", BookingStatus.InService, -DAY, 2 * DAY, null);
        booking("Gus", BookingStatus.CheckedOut, -DAY, 0, kennel);
        // Rows saved after start appear only once pause and resume trigger a reload, which await
        // lets finish.
        mController.pause().resume();
        await(activity);

        assertEquals("Occupancy 2 of 8", text(activity, R.id.boarding_stats));
        // The empty state hides once bookings are listed.
        assertEquals(View.GONE, activity.findViewById(R.id.boarding_empty_state).getVisibility());
    }

    @Test
    public void cardButtonsMoveTheBookingToTheNextOrPreviousColumn() {
        // Confirmed and started an hour ago, so it begins in the first column.
        DBBooking booking = booking("Bella", BookingStatus.Confirmed, -HOUR, 2 * DAY, null);
        MainActivity activity = start();

        // Next moves the card from the first column to checked in, then to checked out.
        click(activity, R.id.not_check_in_container, "Next status");
        assertEquals(List.of("Checked in (1)", "Bella"), column(activity, R.id.in_service_container));
        click(activity, R.id.in_service_container, "Next status");
        assertEquals(List.of("Checked out (1)", "Bella"), column(activity, R.id.checked_out_container));
        // Two steps back return the card to the first column. The stored status becomes
        // NotCheckedIn, not the Confirmed it started as.
        click(activity, R.id.checked_out_container, "Previous status");
        click(activity, R.id.in_service_container, "Previous status");

        assertEquals(List.of("Not checked in (1)", "Bella"), column(activity, R.id.not_check_in_container));
        assertEquals(BookingStatus.NotCheckedIn, reload(booking).getStatus());
    }

    // --- rules the jobs rest on

    @Test
    public void lateCheckOutSettingOffLeavesThreeColumnsUntilTurnedOnAndResumed() {
        // Both end in half an hour, and search "Fa" keeps only Fay.
        booking("Fay", BookingStatus.InService, -DAY, HOUR / 2, null);
        booking("Max", BookingStatus.InService, -DAY, HOUR / 2, null);
        BoardingAdditionalSettingsFragment.setShowLateCheckoutAppointments(false);
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.boarding_search)).setText("Fa");
        await(activity);

        // With the setting off, the late column is hidden and Fay stays under checked in.
        assertFalse(activity.findViewById(R.id.late_check_out_container).isShown());
        assertEquals(List.of("Checked in (1)", "Fay"), column(activity, R.id.in_service_container));

        // Turning the setting on takes effect at the next resume. The search text survives, since
        // Max stays filtered out of the late column.
        BoardingAdditionalSettingsFragment.setShowLateCheckoutAppointments(true);
        mController.pause().resume();
        await(activity);

        assertEquals(List.of("Checked in (0)"), column(activity, R.id.in_service_container));
        assertEquals(List.of("Late check-out (1)", "Fay"), column(activity, R.id.late_check_out_container));
    }

    @Test
    public void sortNeedsTwoCardsAndSkipsOverdueInCompactMode() {
        booking("Alf", BookingStatus.InService, -DAY, 2 * DAY, null);
        booking("Bea", BookingStatus.InService, -DAY, 2 * DAY, null);
        booking("Gus", BookingStatus.CheckedOut, -DAY, 0, null);
        MainActivity activity = start();

        // On the default screen two cards are enough for a sort button, and the cycle goes A-Z,
        // Z-A, A-Z with no Overdue step. Gus alone in his column gets no button.
        click(activity, R.id.in_service_container, "A-Z");
        click(activity, R.id.in_service_container, "Z-A");

        assertEquals(List.of("Checked in (2)", "A-Z", "Alf", "Bea"), column(activity, R.id.in_service_container));
        assertEquals(List.of("Checked out (1)", "Gus"), column(activity, R.id.checked_out_container));
    }

    @Test
    public void firstColumnCardsHaveNoPreviousButtonAndLastColumnCardsNoNextOne() {
        booking("Ann", BookingStatus.NotCheckedIn, 0, DAY, null);
        booking("Gus", BookingStatus.CheckedOut, -DAY, 0, null);
        MainActivity activity = start();

        List<String> first = texts(activity.findViewById(R.id.not_check_in_container));
        List<String> last = texts(activity.findViewById(R.id.checked_out_container));
        // The first column offers only Next and the last only Previous.
        assertTrue(first.contains("Next status") && !first.contains("Previous status"));
        assertTrue(last.contains("Previous status") && !last.contains("Next status"));

        // No booking screen is part of this code: a tap on a card opens nothing.
        ((View) find(activity, R.id.not_check_in_container, "Ann").getParent()).performClick();
        await(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("Not checked in (1)", "Ann"), column(activity, R.id.not_check_in_container));
    }

    @Test
    public void boardComesBackWithItsColumnsAfterAnotherScreen() {
        booking("Bella", BookingStatus.NotCheckedIn, 0, DAY, null);
        MainActivity activity = start();

        // Replacing the main container with an empty fragment on the back stack and then popping
        // it must rebuild the board's columns.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, new Fragment()).addToBackStack(null).commit();
        // The commit runs asynchronously, so the main looper must run before the pop can find the
        // back-stack entry.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().popBackStackImmediate();
        await(activity);

        assertEquals(List.of("Not checked in (1)", "Bella"), column(activity, R.id.not_check_in_container));
    }

    @Test
    public void leavingTheBoardWhileItsColumnsReloadLetsTheReloadsEnd() {
        booking("Bella", BookingStatus.NotCheckedIn, 0, DAY, null);
        MainActivity activity = start();

        ((EditText) activity.findViewById(R.id.boarding_search)).setText("el");
        // The search text starts a reload, and commitNow replaces the board at once, so the reload
        // ends after the board is gone.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, new Fragment()).commitNow();
        // Waits up to 5 s for the reload to post work back to the main looper, then runs that
        // work.
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            sleep();
        }
        sleep();
        shadowOf(Looper.getMainLooper()).idle();

        // The replacing fragment must still be attached after the late reload results are handled.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container).isAdded());
    }

    // --- helpers

    private MainActivity start() {
        // setup moves the activity through create, start and resume and makes it visible.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        await(mController.get());
        return mController.get();
    }

    /** Runs the main looper until no column reloads, for up to 5 s. */
    private static void await(MainActivity activity) {
        // Reload work can post back later, so the loop alternates idling the main looper with 10
        // ms sleeps until the progress view is GONE.
        long deadline = System.currentTimeMillis() + 5000;
        View progress = activity.findViewById(R.id.boarding_progress);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() == View.GONE) {
                break;
            }
            sleep();
        } while (System.currentTimeMillis() < deadline);
        // Fails the test if the reload has not ended within 5 s.
        assertEquals(View.GONE, progress.getVisibility());
        // Measures and lays out the whole window at 1024 by 768, so views added by the reload have
        // sizes before their texts are read.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1024, 768);
    }

    private static void sleep() {
        try {
            // InterruptedException is turned into an AssertionError, so callers need not declare
            // it.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The column's title, sort button and card names, as shown. */
    private static List<String> column(MainActivity activity, int containerId) {
        List<String> texts = texts(activity.findViewById(containerId));
        // Drops any text containing " to " and the Next and Previous status button labels, leaving
        // the title, the sort button and the card names.
        texts.removeIf(text -> text.contains(" to ") || text.endsWith(" status"));
        return texts;
    }

    private static void click(MainActivity activity, int containerId, String text) {
        // Each click is followed by await, so the reload it starts ends before the next read.
        find(activity, containerId, text).performClick();
        await(activity);
    }

    private static View find(MainActivity activity, int containerId, String text) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(containerId), found);
        // Every collected view is a TextView, so the cast holds; the first exact match wins.
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        List<String> texts = new ArrayList<>();
        for (View view : found) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static void collect(View view, List<View> found) {
        // isShown is false if the view or any ancestor is not visible, so hidden columns and their
        // cards add nothing.
        if (!view.isShown()) {
            return;
        }
        // A TextView with text is taken and empty ones are skipped. Only ViewGroups are searched
        // further, depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private int resource(String name, int capacity) {
        DBBookingResources resource = new DBBookingResources();
        // Ids come from the shared counter, and company 7 matches the session, so the board counts
        // the resource.
        resource.id = mNextId++;
        resource.name = name;
        resource.companyId = 7;
        resource.type = DBBooking.Type.Boarding.getId();
        resource.capacity = capacity;
        resource.saveWithoutRelations();
        return resource.id;
    }

    /** A boarding of a new pet, from now + start to now + end. */
    private DBBooking booking(String pet, BookingStatus status, long start, long end, Integer resourceId) {
        // Each booking gets its own saved customer, whose first name the card shows and the search
        // matches.
        DBCustomer customer = new DBCustomer();
        customer.id = mNextId++;
        customer.firstName = pet;
        customer.saveWithoutRelations();

        DBBooking booking = new DBBooking();
        booking.type = DBBooking.Type.Boarding.getId();
        booking.status = status.getId();
        booking.customerId = customer.id;
        booking.bookingResourceId = resourceId;
        // start and end are offsets from a single read of the clock, so a negative start means the
        // stay began before now.
        long now = System.currentTimeMillis();
        booking.startDate = new Date(now + start);
        booking.endDate = new Date(now + end);
        booking.saveWithoutRelations();
        return booking;
    }

    private static DBBooking reload(DBBooking booking) {
        // Reads the row again by its database id, so the assert sees the status the board saved
        // rather than the object the test holds.
        return new com.activeandroid.query.Select().from(DBBooking.class).where("_id = ?", booking.getId()).executeSingle();
    }
}
