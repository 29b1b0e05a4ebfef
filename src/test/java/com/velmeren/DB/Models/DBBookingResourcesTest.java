package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;

import com.velmeren.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBBookingResourcesTest {
    @Before
    public void setUp() {
        UserSession.getInstance().setCurrentCompanyId(7);
    }

    private static DBBookingResources resource(int id, String name, int companyId, boolean deleted) {
        DBBookingResources resource = new DBBookingResources();
        resource.id = id;
        resource.name = name;
        resource.companyId = companyId;
        resource.type = DBBooking.Type.Boarding.getId();
        resource.capacity = 2;
        resource.isDeleted = deleted;
        resource.saveWithoutRelations();
        return resource;
    }

    @Test
    public void getResourcesListsTheCompanysLiveResourcesMatchingTheSearch() {
        resource(1, "Kennel North", 7, false);
        resource(2, "Kennel South", 7, true);
        resource(3, "Kennel East", 8, false);
        resource(4, "Suite", 7, false);

        List<DBBookingResources> found = DBBookingResources.getResources(DBBooking.Type.Boarding, "nnel");

        assertEquals(1, found.size());
        assertEquals("Kennel North", found.get(0).name);
        assertEquals(2, DBBookingResources.getResources(DBBooking.Type.Boarding).size());
    }
}
