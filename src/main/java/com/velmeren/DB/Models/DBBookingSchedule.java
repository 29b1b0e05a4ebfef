package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * A booking's daily care event of a type at a time of day.
 */
@Table(name = "DBBookingSchedule", id = "_id")
public class DBBookingSchedule extends SyncableEntity {
    /** The booking's mobileId. */
    @Column
    public Long bookingId;

    @Column
    public Integer type;

    /** Minutes after midnight. */
    @Column
    public Integer timeOfDay;

    /**
     * True when an event of the type was due earlier today and no log of that type for the
     * booking came after it.
     */
    public static boolean hasOverdueEvent(DBBookingLog.Type type, DBBooking booking) {
        List<DBBookingSchedule> events = new Select()
                .from(DBBookingSchedule.class)
                .where("isDeleted = 0")
                .and("bookingId = ?", booking.mobileId)
                .and("type = ?", type.getId())
                .execute();

        Date now = DateUtil.now();
        Date today = DateUtil.startOfDay(now);

        for (DBBookingSchedule event : events) {
            if (event.timeOfDay == null) {
                continue;
            }

            Date due = DateUtil.addMinutesToDate(today, event.timeOfDay);
            if (!due.before(now)) {
                continue;
            }

            DBBookingLog log = new Select()
                    .from(DBBookingLog.class)
                    .where("isDeleted = 0")
                    .and("bookingId = ?", booking.mobileId)
                    .and("type = ?", type.getId())
                    .and("time >= ?", due)
                    .executeSingle();

            if (log == null) {
                return true;
            }
        }

        return false;
    }
}
