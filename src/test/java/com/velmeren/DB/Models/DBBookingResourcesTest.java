/*
 * Checks, against rows saved under Robolectric, how boarding resources are listed for the
 * session's company, how each is rated for a booking, a pet and a service, and how its stored
 * availability and service strings are described. The helpers save resources, bookings, services
 * and employees with fixed ids under company 7. setUp puts company 7 and employee 5 in the
 * session, which the company filter and the permission check both read. Each test builds its own
 * rows, then asserts on the returned lists, labels, messages and spans.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.velmeren.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DBBookingResourcesTest {
    /**
     * Shared stay window: CHECK_OUT is three days of 86,400,000 ms after CHECK_IN. Every helper
     * booking runs from an hour after CHECK_IN to CHECK_OUT, so it overlaps the window.
     */
    private static final Date CHECK_IN = new Date(1_772_445_600_000L);
    private static final Date CHECK_OUT = new Date(CHECK_IN.getTime() + 3 * 86_400_000L);

    @Before
    public void setUp() {
        UserSession.getInstance().setCurrentCompanyId(7);
        UserSession.getInstance().setCurrentEmployeeId(5);
    }

    /**
     * Saves a boarding resource of company 7. Availability and services are the raw strings the
     * class parses; the expectations below show null as unrestricted.
     */
    private static DBBookingResources resource(int id, String name, Integer capacity, String availability, String services) {
        DBBookingResources resource = new DBBookingResources();
        resource.id = id;
        resource.name = name;
        resource.companyId = 7;
        resource.type = DBBooking.Type.Boarding.getId();
        resource.capacity = capacity;
        resource.serviceAvailability = availability;
        resource.eligibleServices = services;
        resource.saveWithoutRelations();
        return resource;
    }

    /**
     * Saves a boarding booking on the given resource, or on none when resourceId is null.
     */
    private static DBBooking booking(Integer resourceId, boolean deleted) {
        DBBooking booking = new DBBooking();
        booking.type = DBBooking.Type.Boarding.getId();
        booking.bookingResourceId = resourceId;
        booking.startDate = new Date(CHECK_IN.getTime() + 3_600_000L);
        booking.endDate = CHECK_OUT;
        booking.isDeleted = deleted;
        booking.saveWithoutRelations();
        return booking;
    }

    private static void service(int id, String name, boolean deleted) {
        DBProductService service = new DBProductService();
        service.id = id;
        service.name = name;
        service.isDeleted = deleted;
        service.saveWithoutRelations();
    }

    /**
     * An unsaved customer whose custom field values are read as a JSON object. Its two entries
     * match Run 1's availability "372:1|373:3" key for key.
     */
    private static DBCustomer largeDog() {
        DBCustomer customer = new DBCustomer();
        customer.id = 40;
        customer.customFieldsValues = "{\"372\":\"1\",\"373\":\"3\"}";
        return customer;
    }

    /**
     * Saves an employee with a list of permission rule ids; hasAccess looks up whichever employee
     * the session holds.
     */
    private static void employee(int id, String permissionRuleIds) {
        DBEmployee employee = new DBEmployee();
        employee.id = id;
        employee.permissionRuleIds = permissionRuleIds;
        employee.saveWithoutRelations();
    }

    @Test
    public void getResourcesListsTheCompanysLiveResourcesOfTheTypeMatchingTheSearch() {
        // Only resource 1 passes every filter: 3 is deleted, 4 belongs to company 8, and 5's name
        // does not contain "nnel".
        resource(1, "Kennel North", 2, null, null);
        DBBookingResources deleted = resource(3, "Kennel West", 2, null, null);
        deleted.isDeleted = true;
        deleted.saveWithoutRelations();
        DBBookingResources otherCompany = resource(4, "Kennel East", 2, null, null);
        otherCompany.companyId = 8;
        otherCompany.saveWithoutRelations();
        resource(5, "Suite", 2, null, null);

        List<DBBookingResources> found = DBBookingResources.getResources(DBBooking.Type.Boarding, "nnel");

        assertEquals(1, found.size());
        assertEquals("Kennel North", found.get(0).name);
        // Without a search term, the type and company filters still leave resources 1 and 5.
        assertEquals(2, DBBookingResources.getResources(DBBooking.Type.Boarding).size());
    }

    @Test
    public void getResourceInfosWeighsCapacitySuitabilityAndEligibility() {
        // Employee 5 holds only rule 1140. The asserts below show this is enough for the
        // unsuitable Run 2 but not for the full Run 1 or Run 3.
        employee(5, "[1140]");
        service(10, "Boarding", false);
        service(11, "Daycare", false);
        // Run 1 matches the pet and lists the selected service 10. Run 2 lists another pet type,
        // Run 3 has capacity 0 and a different size entry, Run 4 lists only service 11, and Run 5
        // has no restrictions.
        resource(1, "Run 1", 2, "372:1|373:3", "10");
        resource(2, "Run 2", 1, "372:2", null);
        resource(3, "Run 3", 0, "372:1|373:1", null);
        resource(4, "Run 4", 1, null, "11");
        resource(5, "Run 5", 2, null, null);

        // Run 5 gets the edited booking, one more live booking and a deleted one, and the test
        // expects it to stay free at capacity 2. Run 1 gets one live booking.
        DBBooking edited = booking(5, false);
        booking(5, false);
        booking(5, true);
        booking(1, false);
        // The selected service is unsaved and carries only id 10.
        DBProductService selected = new DBProductService();
        selected.id = 10;

        List<DBBookingResources.ResourceInfo> infos = DBBookingResources.getResourceInfos(
                edited, largeDog(), selected, CHECK_IN, CHECK_OUT, Map.of(900L, 1));

        // One info per resource, returned in resource id order.
        assertEquals(5, infos.size());
        DBBookingResources.ResourceInfo full = infos.get(0);
        assertEquals("Run 1 (unavailable)", full.toString());
        assertFalse(full.isSelectable());
        assertFalse(full.hasAccess());
        assertEquals("This resource is full for these dates. Book it anyway?", full.getConfirmationMessage());
        assertEquals("You are not allowed to book a resource that is full for these dates.", full.getErrorMessage());

        // The status suffix is the only coloured part: a single foreground span starts right after
        // "Run 1 ", at offset 6.
        SpannableString description = full.getDescription();
        ForegroundColorSpan[] spans = description.getSpans(0, description.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Run 1 ".length(), description.getSpanStart(spans[0]));
        assertEquals(0xFFC62828, spans[0].getForegroundColor());

        DBBookingResources.ResourceInfo cats = infos.get(1);
        assertEquals("Run 2 (unsuitable)", cats.toString());
        assertTrue(cats.hasAccess());
        assertEquals("You are not allowed to book a resource that does not suit this pet or service.", cats.getErrorMessage());

        DBBookingResources.ResourceInfo unusable = infos.get(2);
        assertEquals("Run 3 (unsuitable)", unusable.toString());
        assertFalse(unusable.hasAccess());
        // Being full and unsuitable at once yields a combined confirmation message, and with only
        // rule 1140 there is no access.
        assertEquals("This resource is full for these dates and does not suit this pet or service. Book it anyway?",
                unusable.getConfirmationMessage());

        assertEquals("Run 4 (unsuitable)", infos.get(3).toString());

        // Run 5 shows only a trailing space after its name and no coloured span in its first six
        // characters.
        DBBookingResources.ResourceInfo free = infos.get(4);
        assertTrue(free.isSelectable());
        assertTrue(free.hasAccess());
        assertNull(free.getErrorMessage());
        assertEquals("Run 5 ", free.toString());
        assertEquals(0, free.getDescription().getSpans(0, 6, ForegroundColorSpan.class).length);
    }

    @Test
    public void getResourceInfosWithoutCustomerChecksOnlyPositiveCapacityAndService() {
        // Without a customer, Run 1's pet-type entry is not checked and its one booking leaves it
        // selectable at capacity 1. Only Run 2's capacity of 0 marks it unavailable.
        resource(1, "Run 1", 1, "372:2", null);
        resource(2, "Run 2", 0, null, null);
        booking(1, false);

        List<DBBookingResources.ResourceInfo> infos = DBBookingResources.getResourceInfos(
                booking(null, false), null, null, CHECK_IN, CHECK_OUT);

        assertTrue(infos.get(0).isSelectable());
        assertEquals("Run 2 (unavailable)", infos.get(1).toString());
        // A null booking yields an empty list even when a customer is given.
        assertTrue(DBBookingResources.getResourceInfos(null, largeDog(), null, CHECK_IN, CHECK_OUT).isEmpty());
    }

    @Test
    public void unusableNeedsBothPermissions() {
        // Employee 5 holds both rule ids. Run 1 is full and lists another pet type, so it needs
        // both.
        employee(5, "[1140, 1141]");
        resource(1, "Run 1", 0, "372:2", null);

        DBBookingResources.ResourceInfo info = DBBookingResources.getResourceInfos(
                booking(null, false), largeDog(), null, CHECK_IN, CHECK_OUT).get(0);

        // hasAccess reads the session's employee when called, not when the info was built.
        // Switching to employee 6, who has no saved row, removes access from the same info.
        assertTrue(info.hasAccess());
        UserSession.getInstance().setCurrentEmployeeId(6);
        assertFalse(info.hasAccess());
    }

    @Test
    public void descriptionsListTypesSizesAndServices() {
        service(10, "Boarding", false);
        service(11, "Daycare", true);
        service(12, "", false);
        // Availability entries that fail to parse ("bad", "5:x") or carry an unknown value
        // (372:99) are dropped. The service list keeps its written order, skips blanks, "x" and
        // the deleted service 11, and shows a nameless service as "No name".
        DBBookingResources resource = resource(1, "Run 1", 2, "372:1|372:2|373:3|373:1|374:2|372:99|bad|5:x", "12, 10,,11,x");

        assertEquals("Dog, Cat", resource.getPetTypeDescription());
        assertEquals("Small, Medium, Large", resource.getPetSizesDescription());
        assertEquals("S, M, L", resource.getShortPetSizesDescription());
        assertEquals("No name, Boarding", resource.getEligibleServicesDescription());
        // The short form is the count of live listed services.
        assertEquals("2", resource.getShortEligibleServicesDescription());
        assertTrue(resource.isServiceEligible(10));
        assertFalse(resource.isServiceEligible(11));

        // An empty availability string, and a service list naming only a deleted service, both
        // read as "Any". Then any service id is eligible, even the deleted 11.
        DBBookingResources open = resource(2, "Run 2", 2, "", "11");
        assertEquals("Any", open.getPetTypeDescription());
        assertEquals("Any", open.getPetSizesDescription());
        assertEquals("Any", open.getShortPetSizesDescription());
        assertEquals("Any", open.getEligibleServicesDescription());
        assertEquals("Any", open.getShortEligibleServicesDescription());
        assertTrue(open.isServiceEligible(11));
    }

    @Test
    public void savingDropsTheParsedAvailability() {
        // The first description call parses and keeps the availability. Saving must drop that
        // parse, or the later call would still report "Dog".
        DBBookingResources resource = resource(1, "Run 1", 2, "372:1", null);
        assertEquals("Dog", resource.getPetTypeDescription());

        resource.serviceAvailability = "372:2";
        resource.saveWithoutRelations();

        assertEquals("Cat", resource.getPetTypeDescription());
    }

    @Test
    public void petOfUnknownTypeOrSizeIsUnsuitableWhereTypesAreListed() {
        // Run 1 lists both a type and a size entry; Run 2 lists only the type.
        resource(1, "Run 1", 2, "372:1|373:3", null);
        resource(2, "Run 2", 2, "372:1", null);
        // Size value 42 is not named by any entry of Run 1.
        DBCustomer unknown = largeDog();
        unknown.customFieldsValues = "{\"372\":\"1\",\"373\":\"42\"}";
        DBCustomer unparseable = largeDog();
        // Custom values that are not JSON leave the pet with no type.
        unparseable.customFieldsValues = "{not json";

        List<DBBookingResources.ResourceInfo> unknownSize = DBBookingResources.getResourceInfos(
                booking(null, false), unknown, null, CHECK_IN, CHECK_OUT);
        List<DBBookingResources.ResourceInfo> noType = DBBookingResources.getResourceInfos(
                booking(null, false), unparseable, null, CHECK_IN, CHECK_OUT);

        // The unknown size fails Run 1, which lists sizes, but passes Run 2, which lists none. A
        // pet with no type fails even Run 2's type entry.
        assertFalse(unknownSize.get(0).isSelectable());
        assertTrue(unknownSize.get(1).isSelectable());
        assertFalse(noType.get(1).isSelectable());
    }
}
