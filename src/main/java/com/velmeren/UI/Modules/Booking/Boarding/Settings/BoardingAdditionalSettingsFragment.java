package com.velmeren.UI.Modules.Booking.Boarding.Settings;

import com.velmeren.Helpers.Settings;

/**
 * The boarding settings' stored values. The settings screen itself is not part of this code.
 */
public class BoardingAdditionalSettingsFragment {
    private static final String SHOW_LATE_CHECKOUT_KEY = "boardingShowLateCheckoutAppointments";

    /**
     * True until it is turned off.
     */
    public static boolean shouldShowLateCheckoutAppointments() {
        return Settings.getBoolean(SHOW_LATE_CHECKOUT_KEY, true);
    }

    public static void setShowLateCheckoutAppointments(boolean show) {
        Settings.setBoolean(SHOW_LATE_CHECKOUT_KEY, show);
    }
}
