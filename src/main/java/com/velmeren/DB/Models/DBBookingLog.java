/*
 * Maps log rows that record a care task done for a booking. type holds a Type id, and
 * hasOverdueEvent in DBBookingSchedule reads these rows to tell whether a due event was handled.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.Date;

/**
 * A care task done for a booking at a time.
 */
@Table(name = "DBBookingLog", id = "_id")
public class DBBookingLog extends SyncableEntity {
    public enum Type {
        Cleaning(1), Feeding(2), Exercise(3), Medical(4);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** The booking's mobileId. */
    @Column
    public Long bookingId;

    @Column
    public Integer type;

    @Column
    public Date time;
}
