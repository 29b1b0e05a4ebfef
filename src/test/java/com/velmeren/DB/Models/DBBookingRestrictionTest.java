/*
 * Checks how one employee's booking limit for a given day is totalled from saved restrictions.
 * Each restriction holds a JSON list of employee ids, a JSON list of day entries with an enabled
 * flag, and an optional limit. setUp clears the class-wide cache of employee limits so one test's
 * totals cannot leak into the next. The weekday helper turns a Calendar weekday into a concrete
 * date. Tests cover summing, skipped rows, Sunday's numbering, the cache reset on save and
 * malformed JSON.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DBBookingRestrictionTest {
    /**
     * Day entries count Sunday as 0, so day 1 is Monday, which is on, and day 2 is Tuesday, which
     * is off.
     */
    private static final String MONDAY_ON_TUESDAY_OFF =
            "[{\"day\":1,\"enabled\":true},{\"day\":2,\"enabled\":false}]";

    @Before
    public void setUp() {
        DBBookingRestriction.clearEmployeeLimitsCache();
    }

    /**
     * Saves through saveWithRelations; the Sunday test shows this save also drops the cached
     * limits.
     */
    private static DBBookingRestriction restriction(String employeeIds, String days, Integer limit) {
        DBBookingRestriction restriction = new DBBookingRestriction();
        restriction.employeeIds = employeeIds;
        restriction.dayTimeRestrictions = days;
        restriction.limitPerPeriod = limit;
        restriction.saveWithRelations();
        return restriction;
    }

    /**
     * Starts from a fixed day at noon and steps forward one day at a time until Calendar reports
     * the wanted weekday, which takes at most six steps.
     */
    private static Date weekday(int calendarDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 1, 12, 0);
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendarDay) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    @Test
    public void enabledDayLimitsOfEveryRestrictionNamingTheEmployeeAreSummed() {
        // Employee 5 is named by two live rows, giving 3 + 5 = 8 on Monday, and the deleted row's
        // 100 is left out. Employee 6 gets only the first row's 3.
        restriction("[5, 6]", MONDAY_ON_TUESDAY_OFF, 3);
        restriction("[5]", MONDAY_ON_TUESDAY_OFF, 5);
        DBBookingRestriction deleted = restriction("[5]", MONDAY_ON_TUESDAY_OFF, 100);
        deleted.isDeleted = true;
        deleted.saveWithRelations();

        assertEquals(Integer.valueOf(8), DBBookingRestriction.getTotalLimitPerPeriodFor(5, weekday(Calendar.MONDAY)));
        assertEquals(Integer.valueOf(3), DBBookingRestriction.getTotalLimitPerPeriodFor(6, weekday(Calendar.MONDAY)));
        // A disabled day and an employee that no row names both give null rather than 0.
        assertNull(DBBookingRestriction.getTotalLimitPerPeriodFor(5, weekday(Calendar.TUESDAY)));
        assertNull(DBBookingRestriction.getTotalLimitPerPeriodFor(7, weekday(Calendar.MONDAY)));
    }

    @Test
    public void sundayIsDayZeroAndSavingDropsTheCache() {
        restriction("[5]", "[{\"day\":0,\"enabled\":true}]", 2);
        assertEquals(Integer.valueOf(2), DBBookingRestriction.getTotalLimitPerPeriodFor(5, weekday(Calendar.SUNDAY)));

        // Saving a second row must drop the cached total of 2. Otherwise the next read would miss
        // the new 4 and not reach 6.
        restriction("[5]", "[{\"day\":0,\"enabled\":true}]", 4);

        assertEquals(Integer.valueOf(6), DBBookingRestriction.getTotalLimitPerPeriodFor(5, weekday(Calendar.SUNDAY)));
    }

    @Test
    public void restrictionWithoutALimitContributesNothing() {
        // The null limit adds nothing, so the total is the other row's 3 rather than null.
        restriction("[5]", MONDAY_ON_TUESDAY_OFF, null);
        restriction("[5]", MONDAY_ON_TUESDAY_OFF, 3);

        assertEquals(Integer.valueOf(3), DBBookingRestriction.getTotalLimitPerPeriodFor(5, weekday(Calendar.MONDAY)));
    }

    @Test
    public void unparseableJsonContributesNothing() {
        // Unparseable employee ids and unparseable day entries each drop their whole row.
        restriction("[5", MONDAY_ON_TUESDAY_OFF, 3);
        restriction("[5]", "{bad", 4);
        DBBookingRestriction rules = restriction("[5]", MONDAY_ON_TUESDAY_OFF, 1);
        // The rules field is changed on the object only and never saved. It does not affect the
        // total, and getRules yields an empty list for text that is not a JSON list.
        rules.rules = "not a list";

        assertEquals(Integer.valueOf(1), DBBookingRestriction.getTotalLimitPerPeriodFor(5, weekday(Calendar.MONDAY)));
        assertEquals(0, rules.getRules().size());
    }
}
