/*
 * Drives PetTagScannerDialog inside a Robolectric MainActivity against a local PetTagServer, whose
 * address is written into Settings before each test. A scan is simulated by dispatching the key
 * events of a string, then Enter, to the dialog's window. The main looper is idled so that
 * fragment transactions and callbacks run. Polling helpers wait up to 5 s for the dialog to be
 * removed or for an AlertDialog to appear. Outcomes are checked through toasts, view visibility,
 * the callback counter and what the server stored.
 */
package com.velmeren.UI.Modules.Customers.Pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.Settings;
import com.velmeren.MainActivity;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Customer.Pet.RegisterPetTagTask;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.stubs.PetTagServer;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PetTagScannerDialogTest {
    /**
     * Scanning this URL is expected to register the tag PT-42, its last path segment, while the
     * plain text PT-42 is rejected.
     */
    private static final String TAG_URL = "https://vendor.example/t/PT-42";

    private PetTagServer mServer;
    private FragmentActivity mActivity;
    private PetTagScannerDialog mDialog;
    /**
     * Counts calls of the callback given to show, so a test can tell one registration from none or
     * two.
     */
    private int mRegistered;

    @Before
    public void setUp() throws Exception {
        mServer = new PetTagServer(0);
        mServer.start();
        Settings.setString(RegisterPetTagTask.API_BASE_URL_KEY, "http://127.0.0.1:" + mServer.getPort());
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void open(DBCustomer customer) {
        PetTagScannerDialog.show(mActivity.getSupportFragmentManager(), customer, () -> mRegistered++);
        // The transaction started by show commits only once the main looper runs, so
        // findFragmentByTag would give null without this idle.
        idle();
        mDialog = (PetTagScannerDialog) mActivity.getSupportFragmentManager()
                .findFragmentByTag(PetTagScannerDialog.class.getSimpleName());
    }

    private static DBCustomer customer(int id) {
        DBCustomer customer = new DBCustomer();
        customer.id = id;
        customer.firstName = "Ann";
        customer.lastName = "Lee";
        return customer;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the dialog as a scanner would, then Enter. */
    private void scan(String text) {
        // The virtual keyboard map turns each character into the key events a keyboard would send,
        // much as a scanner acting as a keyboard does.
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent event : map.getEvents(text.toCharArray())) {
            mDialog.getDialog().dispatchKeyEvent(event);
        }
        mDialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        mDialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits up to 5 s for the registration to report and close the dialog. */
    private void awaitDismissed() throws InterruptedException {
        // Stops as soon as the dialog is no longer added. After 5 s it just returns and leaves the
        // caller's assertions to fail.
        for (int i = 0; i < 100 && mDialog.isAdded(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private AlertDialog awaitAlert() throws InterruptedException {
        // Also returns on timeout, with whatever the latest dialog is, so the caller then fails on
        // the cast or on a null.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            idle();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view in the dialog that passes the test, or null. */
    private View find(Predicate<View> test) {
        return find(mDialog.getDialog().getWindow().getDecorView(), test);
    }

    /**
     * Searches depth first in pre-order: the view itself is tested before its children, and the
     * first match in child order wins.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View text(String text) {
        return find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private View cancelButton() {
        // Takes the first FontRobotoMediumGlyphButton in the tree as the cancel button, so this
        // breaks if another such button comes earlier in the layout.
        return find(v -> v instanceof FontRobotoMediumGlyphButton);
    }

    @Test
    public void scannedTagIsRegisteredForTheCustomer() throws Exception {
        open(customer(12));
        assertNotNull(text("Register a pet tag for Ann Lee"));
        assertEquals("Cancel", ((TextView) cancelButton()).getText().toString());

        scan(TAG_URL);
        awaitDismissed();

        assertEquals("The pet tag is registered.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, mRegistered);
        assertFalse(mDialog.isAdded());
        // The server stored the tag against customer id 12, taken from the JSON body the task
        // posted.
        assertEquals(Integer.valueOf(12), mServer.getCustomerId("PT-42"));
    }

    @Test
    public void scanThatIsNoTagUrlShowsErrorAndLocksTheDialogUntilDismissed() throws Exception {
        open(customer(12));
        scan("PT-42");

        AlertDialog alert = awaitAlert();
        assertEquals("Unable to read the scanned tag. Scan a pet tag.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // While the error alert is up, the dialog cannot be cancelled and its cancel button is
        // hidden. Confirming the alert restores both, and the dialog then accepts a new scan.
        assertFalse(mDialog.isCancelable());
        assertEquals(View.GONE, cancelButton().getVisibility());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mDialog.isCancelable());
        assertEquals(View.VISIBLE, cancelButton().getVisibility());
        scan(TAG_URL);
        awaitDismissed();
        assertTrue(mServer.isRegistered("PT-42"));
    }

    @Test
    public void serverRefusalShowsItsMessage() throws Exception {
        // The first registration gives PT-42 to customer 5, so the second one, for customer 12,
        // gets the server's 409 message. The dialog shows that message as is and stays open.
        open(customer(5));
        scan(TAG_URL);
        awaitDismissed();

        open(customer(12));
        scan(TAG_URL);

        assertEquals("This tag is already registered to another customer.",
                ((TextView) awaitAlert().findViewById(android.R.id.message)).getText().toString());
        assertTrue(mDialog.isAdded());
        assertEquals(Integer.valueOf(5), mServer.getCustomerId("PT-42"));
    }

    @Test
    public void withoutCustomerTheTitleNamesNoneAndTheTagIsRegisteredForNone() throws Exception {
        PetTagScannerDialog.show(mActivity.getSupportFragmentManager());
        idle();
        mDialog = (PetTagScannerDialog) mActivity.getSupportFragmentManager()
                .findFragmentByTag(PetTagScannerDialog.class.getSimpleName());
        assertNotNull(text("Register a pet tag"));
        float density = mActivity.getResources().getDisplayMetrics().density;
        // The window is 600 dp wide in pixels, e.g. 1200 at density 2.0, and the cast truncates
        // any fraction.
        assertEquals((int) (600 * density), mDialog.getDialog().getWindow().getAttributes().width);

        scan(TAG_URL);
        awaitDismissed();
        assertTrue(mServer.isRegistered("PT-42"));
        // With no customer the request carries no customer id, so the server stores the tag with
        // null.
        assertNull(mServer.getCustomerId("PT-42"));
    }

    @Test
    public void whileRegisteringScansAreIgnoredAndTheDialogCannotBeCancelled() throws Exception {
        open(customer(12));
        scan(TAG_URL);
        // Checked right after the scan, before any idling: the dialog is already busy, with a
        // spinner shown.
        assertFalse(mDialog.isCancelable());
        assertEquals(View.GONE, cancelButton().getVisibility());
        assertEquals(View.VISIBLE, find(v -> v instanceof ProgressBar).getVisibility());

        // A second scan during registration is dropped: only one callback fires and PT-43 never
        // reaches the server.
        scan("https://vendor.example/t/PT-43");
        awaitDismissed();
        assertEquals(1, mRegistered);
        assertFalse(mServer.isRegistered("PT-43"));
    }
}
