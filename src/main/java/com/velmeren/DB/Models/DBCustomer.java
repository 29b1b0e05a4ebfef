/*
 * Maps customer rows and reads pet details out of the customFieldsValues JSON.
 * getCustomFieldsValues parses the JSON into a map of field id to value. getPetType reads the pet
 * type id from the field PET_TYPE_FIELD_ID, and getPetSize reads the size id from the field given
 * by that pet type's size descriptor. Values are parsed as trimmed integers and matched to enum
 * ids, so an absent, non-numeric or unknown value gives null rather than an exception.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A pet's record, with its custom field values (field id to value) kept as JSON.
 */
@Table(name = "DBCustomer", id = "_id")
public class DBCustomer extends SyncableEntity {
    /** The custom field holding the pet type id; the resources' availability uses the same key. */
    static final int PET_TYPE_FIELD_ID = 372;

    public enum PetType {
        Dog(1, "Dog", 373),
        Cat(2, "Cat", 374),
        /**
         * Other has no size field, so getPetSize always returns null for it.
         */
        Other(3, "Other", null);

        private final int id;
        private final String title;
        private final Integer sizeDescriptor;

        PetType(int id, String title, Integer sizeDescriptor) {
            this.id = id;
            this.title = title;
            this.sizeDescriptor = sizeDescriptor;
        }

        public int getId() {
            return id;
        }

        /** The custom field holding this pet type's size id. */
        public Integer getSizeDescriptor() {
            return sizeDescriptor;
        }

        public boolean hasSize() {
            return sizeDescriptor != null;
        }

        @Override
        public String toString() {
            return title;
        }

        /**
         * A null id, or one that no constant carries such as 9, gives null.
         */
        public static PetType fromId(Integer id) {
            for (PetType value : values()) {
                if (id != null && value.id == id) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum PetSize {
        Small(1, "Small", "S"),
        Medium(2, "Medium", "M"),
        Large(3, "Large", "L"),
        ExtraLarge(4, "Extra large", "XL");

        private final int id;
        private final String title;
        private final String shortTitle;

        PetSize(int id, String title, String shortTitle) {
            this.id = id;
            this.title = title;
            this.shortTitle = shortTitle;
        }

        public String getShortTitle() {
            return shortTitle;
        }

        @Override
        public String toString() {
            return title;
        }

        public static PetSize fromId(Integer id) {
            for (PetSize value : values()) {
                if (id != null && value.id == id) {
                    return value;
                }
            }
            return null;
        }
    }

    @Column
    public String firstName;

    @Column
    public String lastName;

    @Column
    public String customFieldsValues;

    public String getFullName() {
        StringBuilder name = new StringBuilder(TextUtils.isEmpty(firstName) ? "" : firstName);
        if (!TextUtils.isEmpty(lastName)) {
            // A space goes in only between two non-empty parts. A first name "Rex" with a null
            // last name gives "Rex", and two empty parts give "".
            name.append(name.length() > 0 ? " " : "").append(lastName);
        }
        return name.toString();
    }

    /**
     * Empty or unparseable JSON gives an empty map; the failure is logged.
     */
    public Map<Integer, String> getCustomFieldsValues() {
        if (TextUtils.isEmpty(customFieldsValues)) {
            return new HashMap<>();
        }

        try {
            // The TypeToken makes the keys Integer, so a get with a boxed int field id finds the
            // entry.
            return JsonParser.fromJson(customFieldsValues, new TypeToken<Map<Integer, String>>(){}.getType());
        } catch (Exception ex) {
            LogManager.log(ex, "CustomFieldsValues deserialization failed");
            return new HashMap<>();
        }
    }

    public PetType getPetType(Map<Integer, String> customFieldsValues) {
        // The map must not be null; callers pass it in, for example from getCustomFieldsValues. A
        // value "1" under the pet type field gives Dog.
        return PetType.fromId(parseId(customFieldsValues.get(PET_TYPE_FIELD_ID)));
    }

    public PetSize getPetSize(PetType petType, Map<Integer, String> customFieldsValues) {
        if (petType == null || !petType.hasSize()) {
            return null;
        }
        // For a Cat, the size id is read from field 374; a "2" there gives Medium.
        return PetSize.fromId(parseId(customFieldsValues.get(petType.getSizeDescriptor())));
    }

    private static Integer parseId(String value) {
        try {
            // The value is trimmed first, so " 3 " parses as 3. A non-number is logged and gives
            // null.
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            LogManager.log(ex);
            return null;
        }
    }
}
