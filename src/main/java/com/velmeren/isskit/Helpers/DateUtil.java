/*
 * Date helpers working in the device's default time zone through Calendar; startOfDay underlies
 * the day count and the same-date check.
 */
package com.velmeren.isskit.Helpers;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static Date now() {
        return new Date();
    }

    /**
     * Counts the calendar dates from the first date to the second, both included: Mon 10:00 to
     * Wed 10:00 gives 3, two times on one day give 1.
     */
    public static long getCalendarDays(Date from, Date to) {
        Calendar day = Calendar.getInstance();
        day.setTime(startOfDay(from));
        Date last = startOfDay(to);
        long days = 0;
        // If from falls on a later date than to, the first check already fails and 0 is returned.
        while (!day.getTime().after(last)) {
            days++;
            day.add(Calendar.DATE, 1);
        }
        return days;
    }

    public static boolean isSameDate(Date first, Date second) {
        return startOfDay(first).equals(startOfDay(second));
    }

    public static Date addMinutesToDate(Date date, int minutes) {
        // The long literal makes the product long, so a large minute count does not overflow int.
        return new Date(date.getTime() + minutes * 60_000L);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
