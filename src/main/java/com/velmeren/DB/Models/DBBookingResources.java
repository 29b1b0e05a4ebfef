/*
 * Stores bookable resources of one booking type per company and decides, for a booking being
 * edited, which resources still have room and suit the customer's pet and the chosen service.
 * getResourceInfos loads the company's resources of the booking's type, counts overlapping stored
 * bookings and pending picks per resource, and wraps each resource in a ResourceInfo whose
 * Availability enum drives its marker text, messages and permission check. Two lazily built caches
 * back the pet and service queries: one parsed from the serviceAvailability string, one from the
 * eligibleServices string with service names loaded from the database. Both are dropped on save.
 */
package com.velmeren.DB.Models;

import android.text.SpannableString;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.DBManager;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBBookingResources", id = "_id")
public class DBBookingResources extends SyncableEntity {
    private static final String AVAILABILITY_KEY_VALUE_SEPARATOR = ":";
    /**
     * String.split takes a regular expression, so the pipe must be escaped; an unescaped "|" would
     * split between every character.
     */
    private static final String AVAILABILITY_SEGMENT_SEPARATOR = "\\|";
    private static final String ELIGIBLE_SERVICES_SEPARATOR = ",";

    @Column
    public String name;

    @Column
    public Integer companyId;

    @Column
    public Integer type;

    @Column
    public Integer capacity;

    /**
     * Pipe-separated "key:value" pairs of integers; one key may repeat to list several values, and
     * getServiceAvailabilityMap groups them.
     */
    @Column
    public String serviceAvailability;

    /**
     * Comma-separated service ids; getEligibleServiceIds parses it and getEligibleServicesMap
     * resolves the names.
     */
    @Column
    public String eligibleServices;

    /**
     * Null means not parsed yet, while an empty map means parsed with nothing in it, so an empty
     * string is parsed only once.
     */
    private Map<Integer, List<Integer>> mAvailabilityCache = null;
    private Map<Integer, String> mEligibleServicesCache = null;

    public int getCapacity() {
        // A null capacity counts as 0, which makes the resource report no room in
        // getResourceInfos.
        return capacity == null ? 0 : capacity;
    }

    @Override
    public String toString() {
        // Never returns null, so ResourceInfo can format it directly.
        return !TextUtils.isEmpty(this.name) ? this.name : "";
    }

    private void resetAvailabilityCaches() {
        mAvailabilityCache = null;
        mEligibleServicesCache = null;
    }

    @Override
    public boolean saveWithoutRelations() {
        // The caches are cleared only here, so after a direct change to serviceAvailability or
        // eligibleServices the old parsed values stay in use until the next save.
        resetAvailabilityCaches();

        return super.saveWithoutRelations();
    }

    public static List<DBBookingResources> getResources(DBBooking.Type type) {
        return getResources(type, null);
    }

    public static List<DBBookingResources> getResources(DBBooking.Type type, String searchText) {
        // Deleted rows are excluded and the company comes from the current session, so results
        // always belong to the logged-in company.
        From query = new Select()
                .from(DBBookingResources.class)
                .where("isDeleted = 0")
                .and("type = ?", type.getId())
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId());

        if (!TextUtils.isEmpty(searchText)) {
            // The text is wrapped in wildcards for a substring match; a % or _ typed by the user
            // also acts as a wildcard.
            query.and("name LIKE ?", "%" + searchText + "%");
        }

        return query.execute();
    }

    public static List<ResourceInfo> getResourceInfos(
        DBBooking booking,
        DBCustomer customer,
        DBProductService service,
        Date checkInDate,
        Date checkOutDate
    ) {
    	// With no pending picks, only stored bookings count against capacity.
    	return getResourceInfos(booking, customer, service, checkInDate, checkOutDate, Map.of());
    }

    public static List<ResourceInfo> getResourceInfos(
        DBBooking booking,
        DBCustomer customer,
        DBProductService selectedService,
        Date checkInDate,
        Date checkOutDate,
      	Map<Long, Integer> pendingBookingResourceIds
    ) {
	    // Without a booking there is no type to filter by, so no resources are offered.
	    if (booking == null) {
	    	return Collections.emptyList();
	    }

	    Integer selectedServiceId = selectedService != null ? selectedService.id : null;

	    DBBooking.Type type = booking.getType();
	    List<DBBookingResources> resources = getResources(type);

	    // Without a customer the pet type and size stay null, and the pet checks below are
	    // skipped.
	    Map<Integer, String> customFieldValues = customer != null ? customer.getCustomFieldsValues() : Map.of();

	    DBCustomer.PetType selectedPetType = customer != null ? customer.getPetType(customFieldValues) : null;
	    DBCustomer.PetSize selectedPetSize = customer != null ? customer.getPetSize(selectedPetType, customFieldValues) : null;

	    // Pending picks and the booking itself are left out of the stored overlap count; pending
	    // picks are counted separately from the map, and the edited booking should not count
	    // against its own resource.
	    Set<Long> excludedBookings = new HashSet<>();

	    if (customer != null) {
		    excludedBookings.addAll(pendingBookingResourceIds.keySet());
	    	excludedBookings.add(booking.mobileId);
	    }

	    // Overlap counts are only needed when a customer is set; otherwise empty maps keep the
	    // lookups below valid.
	    Map<Integer, Integer> bookingResourceCounts = customer != null
		    ? DBBooking.getResourceOverlapCounts(type, checkInDate, checkOutDate, excludedBookings)
            : Map.of();

	    Map<Integer, Integer> pendingResourceCounts = customer != null
		    ? countPendingOverlapByResourceId(pendingBookingResourceIds)
            : Map.of();

	    return ListHelper.map(resources, resource -> {
            int capacity = resource.getCapacity();
	        int resourceId = resource.id;

	        // Without a customer, a resource has room whenever its capacity is above zero, and no
	        // overlap or pet check is made.
	        boolean hasCapacity = capacity > 0;
	        boolean isSuitable = true;

	        if (customer != null) {
	            int pendingCount = pendingResourceCounts.getOrDefault(resourceId, 0);
	            int bookingsCount = bookingResourceCounts.getOrDefault(resourceId, 0);
	            int totalCount = bookingsCount + pendingCount;
	            // Example: capacity 3 with 2 overlapping stored bookings and 1 pending pick gives
	            // 3 < 3, false, so the resource is Unavailable.
	            hasCapacity = totalCount < capacity;

                List<DBCustomer.PetType> petTypes = resource.getPetTypes();
                // An empty pet type list means any pet fits. If types are listed, the pet's type
                // must be among them; a null type never matches. An empty size list for that type
                // then accepts any size.
                if (!petTypes.isEmpty()) {
	                isSuitable = false;

	                if (petTypes.contains(selectedPetType)) {
	                    List<DBCustomer.PetSize> petSizes = resource.getPetSizes(selectedPetType);
	                    isSuitable = petSizes.isEmpty() || petSizes.contains(selectedPetSize);
	                }
                }
            }

	        // The service check runs even without a customer. Its result is passed as the
	        // suitability flag, so a service mismatch shows as Unsuitable.
	        boolean isEligible = isSuitable && resource.isServiceEligible(selectedServiceId);

	        return new ResourceInfo(resource, hasCapacity, isEligible);
        });
    }

	/**
	 * Counts how many pending bookings picked each resource, skipping bookings with no resource.
	 * Example: values 4, 4, null, 9 give {4=2, 9=1}.
	 */
	private static Map<Integer, Integer> countPendingOverlapByResourceId(Map<Long, Integer> pendingBookingResourceIds) {
		Map<Integer, Integer> result = new HashMap<>();

		for (Integer resourceId : pendingBookingResourceIds.values()) {
			if (resourceId == null) {
				continue;
			}

			result.merge(resourceId, 1, Integer::sum);
		}

		return result;
	}

	/**
	 * Reads the ids stored under the pet type key. Ids that PetType.fromId does not recognise are
	 * dropped rather than returned as null.
	 */
	public List<DBCustomer.PetType> getPetTypes() {
		Map<Integer, List<Integer>> serviceAvailabilityMap = getServiceAvailabilityMap();

        if (serviceAvailabilityMap.isEmpty()) {
            return List.of();
        }

		List<Integer> petTypeIds = serviceAvailabilityMap.get(DBCustomer.PET_TYPE_FIELD_ID);

        if (petTypeIds == null || petTypeIds.isEmpty()) {
            return List.of();
        }

        return ListHelper.filter(
            ListHelper.map(petTypeIds, DBCustomer.PetType::fromId),
            Objects::nonNull
        );
	}

	public List<DBCustomer.PetSize> getPetSizes() {
        return getPetSizes(getPetTypes());
	}

	/**
	 * A null type yields an empty list, and through the list overload an empty result.
	 */
	public List<DBCustomer.PetSize> getPetSizes(DBCustomer.PetType petType) {
        return getPetSizes(petType != null ? List.of(petType) : List.of());
	}

	/**
	 * Uses only types that appear both in the resource's own list and in the argument and that
	 * have sizes. Their size ids are read under each type's size descriptor key and merged in a
	 * set, so duplicates collapse and the order is not fixed.
	 */
	public List<DBCustomer.PetSize> getPetSizes(List<DBCustomer.PetType> petTypes) {
        if (petTypes.isEmpty()) {
            return List.of();
        }

        List<DBCustomer.PetType> petTypesWithSize = ListHelper.filter(
            getPetTypes(),
            petType -> petType.hasSize() && petTypes.contains(petType)
        );

        Map<Integer, List<Integer>> serviceAvailabilityMap = getServiceAvailabilityMap();

		if (serviceAvailabilityMap.isEmpty() || petTypesWithSize.isEmpty()) {
			return List.of();
		}

		Set<Integer> sizeIds = new HashSet<>();

        for (DBCustomer.PetType petType : petTypesWithSize) {
	        List<Integer> sizes = serviceAvailabilityMap.get(petType.getSizeDescriptor());

			if (sizes == null) {
				continue;
			}

			sizeIds.addAll(sizes);
        }

        return ListHelper.filter(
            ListHelper.map(new ArrayList<>(sizeIds), DBCustomer.PetSize::fromId),
            Objects::nonNull
        );
	}

    /**
     * A null service or an empty eligible map means every service qualifies.
     */
    public boolean isServiceEligible(Integer serviceId) {
        if (serviceId == null) {
            return true;
        }

	    Map<Integer, String> services = getEligibleServicesMap();

        return services.isEmpty() || services.containsKey(serviceId);
    }

    /**
     * Maps service id to display name, keeping the order of ids in the stored string.
     */
    private Map<Integer, String> getEligibleServicesMap() {
        if (mEligibleServicesCache != null) {
            return mEligibleServicesCache;
        }

        mEligibleServicesCache = new LinkedHashMap<>();

        if (TextUtils.isEmpty(this.eligibleServices)) {
            return mEligibleServicesCache;
        }

        List<Integer> selectedServiceIds = getEligibleServiceIds();

        if (selectedServiceIds.isEmpty()) {
            return mEligibleServicesCache;
        }

        // Loads all listed services in one query with an IN clause sized to the id count.
        Map<Integer, DBProductService> bookingServicesById = ListHelper.toMap(
            new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0")
                .and(DBManager.buildInClause("id", selectedServiceIds.size()), selectedServiceIds.toArray())
                .execute(),
            bookingService -> bookingService.id
        );

        for (Integer serviceId : selectedServiceIds) {
            DBProductService bookingService = bookingServicesById.get(serviceId);

            // Ids that are deleted or unknown are dropped. If every id is dropped, the map is
            // empty and isServiceEligible then accepts any service.
            if (bookingService == null) {
                continue;
            }

            // A blank service name falls back to the localized no-name text.
            String serviceName = TextUtils.isEmpty(bookingService.name)
                ? LocalizationManager.getString(R.string.no_name)
                : bookingService.name;

            mEligibleServicesCache.put(serviceId, serviceName);
        }

        return mEligibleServicesCache;
    }

    private List<Integer> getEligibleServiceIds() {
        List<Integer> serviceIds = new ArrayList<>();

        if (eligibleServices == null) {
            return serviceIds;
        }

        String[] services = eligibleServices.split(ELIGIBLE_SERVICES_SEPARATOR);

        for (String serviceId : services) {
            // Empty pieces such as those from ",," are skipped. A blank piece like " " is not
            // empty here, so it fails to parse after trimming and is logged.
            if (TextUtils.isEmpty(serviceId)) {
                continue;
            }

            try {
                serviceIds.add(Integer.parseInt(serviceId.trim()));
            } catch (NumberFormatException nfe) {
                LogManager.log(nfe);
            }
        }

        return serviceIds;
    }

	/**
	 * Example: "5:1|5:2|7:3" becomes {5=[1, 2], 7=[3]}. Segments are not trimmed, so spaces around
	 * numbers make them fail to parse.
	 */
	private Map<Integer, List<Integer>> getServiceAvailabilityMap() {
		if (mAvailabilityCache != null) {
			return mAvailabilityCache;
		}

		mAvailabilityCache = new HashMap<>();

		if (TextUtils.isEmpty(serviceAvailability)) {
			return mAvailabilityCache;
		}

		String[] segments = serviceAvailability.split(AVAILABILITY_SEGMENT_SEPARATOR);

		for (String segment : segments) {
			if (TextUtils.isEmpty(segment)) {
				continue;
			}

			String[] entityToValue = segment.split(AVAILABILITY_KEY_VALUE_SEPARATOR);

			// Segments such as "5" or "5:1:2" are skipped without logging.
			if (entityToValue.length != 2) {
				continue;
			}

			try {
				int entity = Integer.parseInt(entityToValue[0]);
				int value = Integer.parseInt(entityToValue[1]);

				// Repeated pairs are kept, so "5:1|5:1" gives [1, 1].
				mAvailabilityCache.computeIfAbsent(entity, e -> new ArrayList<>()).add(value);
			} catch (NumberFormatException e) {
				LogManager.log(e);
			}
		}

		return mAvailabilityCache;
	}

    /**
     * An empty size list reads as "any", matching getResourceInfos, where no sizes means any size
     * fits.
     */
    public String getShortPetSizesDescription() {
        List<DBCustomer.PetSize> petSizes = getPetSizes();

        if (petSizes.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        return ListHelper.join(ListHelper.map(petSizes, DBCustomer.PetSize::getShortTitle), ", ");
    }

    public String getPetSizesDescription() {
        List<DBCustomer.PetSize> petSizes = getPetSizes();

        if (petSizes.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        return ListHelper.join(ListHelper.map(petSizes, DBCustomer.PetSize::toString), ", ");
    }

    public String getPetTypeDescription() {
        List<DBCustomer.PetType> petTypes = getPetTypes();

        if (petTypes.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        return ListHelper.join(ListHelper.map(petTypes, DBCustomer.PetType::toString), ", ");
    }

    public String getShortEligibleServicesDescription() {
        Map<Integer, String> services = getEligibleServicesMap();

        if (services.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        // Gives only the number of resolved services, not their names.
        return String.valueOf(services.size());
    }

    public String getEligibleServicesDescription() {
        Map<Integer, String> services = getEligibleServicesMap();

        if (services.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        return ListHelper.join(new ArrayList<>(services.values()), ", ");
    }

    /**
     * Pairs a resource with its Availability for the current booking and exposes text and
     * permission checks based on it.
     */
    public static class ResourceInfo {
        /**
         * Resolved once, when the class is first loaded.
         */
        private static final int MARKER_COLOR = ICAppearanceManager.getColor(R.color.boarding_resource_marker);
        public DBBookingResources resource;
        private final Availability availability;

        public ResourceInfo(DBBookingResources bookingResources, boolean hasCapacity, boolean isSuitable) {
            this.resource = bookingResources;
            this.availability = Availability.from(hasCapacity, isSuitable);
        }

        public SpannableString getDescription() {
            String marker = getMarker();
            // For Default the marker is empty, so the text ends with a trailing space.
            String result = String.format("%s %s", resource.toString(), marker);
            // Only the marker part of the text is coloured.
            return SpannableKt.createColorSpanText(result, marker, MARKER_COLOR);
        }

        public boolean isSelectable() {
            // Only a resource with room that also fits the pet and service counts as selectable.
            return availability == Availability.Default;
        }

        private String getMarker() {
            return availability.getMarker();
        }

        public boolean hasAccess() {
            return availability.hasAccess();
        }

        public String getErrorMessage() {
            return availability.getErrorMessage();
        }

        public String getConfirmationMessage() {
            return availability.getConfirmationMessage();
        }

        @Override
        public String toString() {
            return String.format("%s %s", resource.toString(), getMarker());
        }

        public enum Availability {
            /**
             * Has no texts and no permission rule, so its marker and confirmation are empty
             * strings, its error is null, and access is always granted.
             */
            Default(null, null, null, null),
            Unavailable(
                R.string.booking_appointment_resource_unavailable,
                R.string.boarding_resource_unavailable_not_allowed,
                R.string.boarding_resource_unavailable_confirmation,
                1141
            ),
            Unsuitable(
                R.string.booking_appointment_resource_unsuitable,
                R.string.boarding_resource_unsuitable_not_allowed,
                R.string.boarding_resource_unsuitable_confirmation,
                1140
            ),
            /**
             * Reuses the Unsuitable marker and error text but has its own confirmation. Its
             * permission check uses the rules of both other states instead of one of its own.
             */
            Unusable(
                R.string.booking_appointment_resource_unsuitable,
                R.string.boarding_resource_unsuitable_not_allowed,
                R.string.boarding_resource_unusable_confirmation,
                null
            );

            private final Integer markerResId;
            private final Integer errorResId;
            private final Integer confirmationResId;
            private final Integer permissionRuleId;

            Availability(
                    Integer markerResId,
                    Integer errorResId,
                    Integer confirmationResId,
                    Integer permissionRuleId
            ) {
                this.markerResId = markerResId;
                this.errorResId = errorResId;
                this.confirmationResId = confirmationResId;
                this.permissionRuleId = permissionRuleId;
            }

            public String getMarker() {
                return markerResId != null ? LocalizationManager.getString(markerResId) : "";
            }

            public String getErrorMessage() {
                // Unlike the marker and confirmation, a missing error text gives null, not an
                // empty string.
                return errorResId != null ? LocalizationManager.getString(errorResId) : null;
            }

            public String getConfirmationMessage() {
                return confirmationResId != null ? LocalizationManager.getString(confirmationResId) : "";
            }

            public boolean hasAccess() {
                if (this == Default) {
                    return true;
                } else if (this == Unusable) {
                    // When access is needed for both (unavailable, unsuitable) cases
                    return DBEmployee.hasPermissionForCurrentUser(Unsuitable.permissionRuleId)
                            && DBEmployee.hasPermissionForCurrentUser(Unavailable.permissionRuleId);
                } else {
	                // Unavailable and Unsuitable each check their own permission rule id.
	                return DBEmployee.hasPermissionForCurrentUser(permissionRuleId);
                }
            }

            /**
             * Suitability is checked before capacity: (false, false) gives Unusable, (true, false)
             * gives Unsuitable, (false, true) gives Unavailable and (true, true) gives Default.
             */
            public static Availability from(boolean hasCapacity, boolean isSuitable) {
                if (!isSuitable && !hasCapacity) {
                    return Unusable;
                } else if (!isSuitable) {
                    return Unsuitable;
                } else if (!hasCapacity) {
                    return Unavailable;
                } else {
                    return Default;
                }
            }
        }
    }
}
