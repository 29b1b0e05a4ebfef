/*
 * Maps the booking retention type table, lists the types in display order, picks the default one
 * and turns the stored integer colour into an opaque Android colour.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBBookingRetentionType", id = "_id")
public class DBBookingRetentionType extends SyncableEntity {

    @Column
    public String bookingTypeName;

    @Column
    public Integer bookingColor;

    @Column
    public Integer displayOrder;

    @Column
    public boolean isDefault;

    @Column
    public Integer companyId;

    public static List<DBBookingRetentionType> retentionTypes() {
        // Name and then id break ties in display order, so the order is stable.
        return new Select().from(DBBookingRetentionType.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder, bookingTypeName, id")
                .execute();
    }

    public static DBBookingRetentionType getDefaultRetentionType() {
        // Sorting isDefault descending puts a default type first; without one, the first type in
        // display order is returned.
        return new Select().from(DBBookingRetentionType.class)
                .where("isDeleted = 0")
                .orderBy("isDefault DESC, displayOrder, bookingTypeName, id")
                .executeSingle();
    }

    @Override
    public String toString() {
        // Returns the raw name, which may be null.
        return this.bookingTypeName;
    }

    public int bookingColor() {
        if (this.bookingColor == null) {
            // A missing colour falls back to blue.
            return Color.BLUE;
        }

        // Only the low 24 bits are used and Color.rgb makes the result opaque. Example: 0x336699
        // gives red 0x33, green 0x66 and blue 0x99.
        int blue = this.bookingColor & 0x000000FF;
        int green = (this.bookingColor & 0x0000FF00) >> 8;
        int red = (this.bookingColor & 0x00FF0000) >> 16;

        return Color.rgb(red, green, blue);
    }

}
