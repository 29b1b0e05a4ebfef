/*
 * Checks the ordering and default choice of retention types, and how a type's stored colour
 * becomes a display colour. The helper saves a row with an id, name, display order, default flag
 * and deleted flag, and toString is expected to give the name.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBBookingRetentionTypeTest {
    private static DBBookingRetentionType retentionType(int id, String name, int order, boolean isDefault, boolean deleted) {
        DBBookingRetentionType type = new DBBookingRetentionType();
        type.id = id;
        type.bookingTypeName = name;
        type.displayOrder = order;
        type.isDefault = isDefault;
        type.isDeleted = deleted;
        type.saveWithoutRelations();
        return type;
    }

    @Test
    public void retentionTypesAreLiveRowsInDisplayOrderWithTheFlaggedDefaultFirst() {
        // Annual and Daily share display order 1 and come out as Annual, Daily. The deleted Gone
        // is excluded despite its order 0 and its default flag.
        retentionType(3, "Weekly", 2, false, false);
        retentionType(2, "Daily", 1, false, false);
        retentionType(1, "Annual", 1, false, false);
        retentionType(4, "Gone", 0, true, true);

        List<DBBookingRetentionType> types = DBBookingRetentionType.retentionTypes();

        assertEquals("[Annual, Daily, Weekly]", types.toString());
        // With no live row flagged as default, the first type in the list is the default.
        assertEquals("Annual", DBBookingRetentionType.getDefaultRetentionType().toString());

        // A live flagged row becomes the default even with the largest display order.
        retentionType(5, "Monthly", 9, true, false);
        assertEquals("Monthly", DBBookingRetentionType.getDefaultRetentionType().toString());
    }

    @Test
    public void bookingColorDropsTheHighByteAndFallsBackToBlue() {
        DBBookingRetentionType type = new DBBookingRetentionType();
        // An unset colour falls back to Color.BLUE.
        assertEquals(Color.BLUE, type.bookingColor());

        // The alpha byte 0x80 is replaced by full opacity, leaving 255, 136, 0 from 0xFF, 0x88,
        // 0x00.
        type.bookingColor = 0x80FF8800;
        assertEquals(Color.rgb(255, 136, 0), type.bookingColor());
    }
}
