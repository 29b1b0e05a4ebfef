/*
 * Holds booking restrictions whose employee list, weekday entries and rules are stored as JSON
 * strings and parsed lazily into per-instance caches. A separate static cache sums limitPerPeriod
 * per employee and weekday over all non-deleted restrictions, and getTotalLimitPerPeriodFor reads
 * from it, building it on first use. Saving any restriction or calling clearCaches drops that
 * static cache, so the next lookup rebuilds it from the database.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Table(name = "DBBookingRestriction", id = "_id")
public class DBBookingRestriction extends SyncableEntity {
    /**
     * One weekday entry deserialized by Gson. The limit cache reads only day and enabled.
     */
    public static class DayTimeRestriction {
        @SerializedName("dayOfWeek") public String dayOfWeek;
        @SerializedName("day") public int day;
        @SerializedName("startTime") public java.sql.Date startTime;
        @SerializedName("startTimeObjectString") public String startTimeObjectString;
        @SerializedName("endTime") public java.sql.Date endTime;
        @SerializedName("endTimeObjectString") public String endTimeObjectString;
        @SerializedName("enabled") public boolean enabled;
    }

    public static class Rule {
        @SerializedName("ruleType") public Integer ruleType;

        @SerializedName("petType") public Integer petType;

        @SerializedName("sizes") public List<Integer> sizes;
        @SerializedName("breeds") public List<Integer> breeds;
        @SerializedName("coats") public List<Integer> coats;
        @SerializedName("services") public List<Integer> services;
        @SerializedName("limitPerRule") public Integer limitPerRule;

        /**
         * Returns a fresh empty list that is not stored back, so items added to it are lost.
         */
        public List<Integer> getServicesSafe() {
            return services == null ? new ArrayList<>() : services;
        }
    }

    @Column
    public String employeeIds;

    @Column
    public String dayTimeRestrictions;

    @Column
    public String rules;

    @Column
    public Integer companyId;

    @Column
    public Integer limitPerPeriod;

    @Column
    public boolean excludeOtherPets = false;

    @Column
    public boolean excludeOtherServices = false;

    /**
     * Null means not parsed yet. Failed or empty input is cached as an empty list, so it is not
     * parsed again.
     */
    private List<Integer> mEmployeeIdsCache;
    private List<Rule> mRulesCache;
    private List<DayTimeRestriction> mDayTimeRestrictionsCache;
    // First level -
    // Key - employeeId
    // Value - Key - DateOfWeek
    //         Value - limit
    private static SparseArray<SparseIntArray> sEmployeeLimitsCache;

    public List<DayTimeRestriction> getDayTimeRestrictions() {
        if (mDayTimeRestrictionsCache == null) {
            mDayTimeRestrictionsCache = parseDayTimeRestrictions(dayTimeRestrictions);
        }

        return mDayTimeRestrictionsCache;
    }

    public List<Rule> getRules() {
        if (mRulesCache == null) {
            mRulesCache = parseRules(rules);
        }

        return mRulesCache;
    }

    public List<Integer> getEmployeeIds() {
        if (mEmployeeIdsCache == null) {
            mEmployeeIdsCache = parseEmployeeIds(employeeIds);
        }

        return mEmployeeIdsCache;
    }

    /**
     * Also drops the shared static limit cache, which affects lookups for every restriction, not
     * only this one.
     */
    public void clearCaches() {
        mEmployeeIdsCache = null;
        mRulesCache = null;
        mDayTimeRestrictionsCache = null;
        sEmployeeLimitsCache = null;
    }

    public static void clearEmployeeLimitsCache() {
        sEmployeeLimitsCache = null;
    }

    @Override
    public boolean saveWithRelations() {
        // Clears caches before saving so later reads reparse the saved strings and rebuild the
        // employee limits.
        clearCaches();

        return super.saveWithRelations();
    }

    /**
     * Empty input or a parse failure gives an empty list; a failure is also logged.
     */
    private static List<Integer> parseEmployeeIds(String json) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }

        List<Integer> result;

        try {
            result = JsonParser.fromJson(json, new TypeToken<List<Integer>>(){}.getType());
        } catch (Exception ex) {
            LogManager.log(ex, "EmployeeIds deserialization failed");
            result = new ArrayList<>();
        }

        return result;
    }

    private static List<DayTimeRestriction> parseDayTimeRestrictions(String json) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }

        List<DayTimeRestriction> result;

        try {
            result = JsonParser.fromJson(json, new TypeToken<List<DayTimeRestriction>>(){}.getType());
        } catch (Exception ex) {
            LogManager.log(ex, "DayTimeRestrictions deserialization failed");
            result = new ArrayList<>();
        }

        return result;
    }

    private static List<Rule> parseRules(String json) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }

        List<Rule> result;

        try {
            result = JsonParser.fromJson(json, new TypeToken<List<Rule>>(){}.getType());
        } catch (Exception ex) {
            LogManager.log(ex, "Rules deserialization failed");
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Returns the summed limit for the employee on the weekday of the given date, or of now when
     * the date is null.
     */
    public static Integer getTotalLimitPerPeriodFor(Integer employeeId, Date selectedDate) {
        if (sEmployeeLimitsCache == null) {
            updateCache();
        }

        Date date = selectedDate == null ? DateUtil.now() : selectedDate;

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // Calendar numbers Sunday as 1, so Sunday maps to 0 and Saturday to 6;
        // DayTimeRestriction.day must use the same numbering to match.
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1; // Zero-based day of week

        SparseIntArray limits = sEmployeeLimitsCache.get(employeeId);

        // Null means no limit is configured for that day, which is different from a configured
        // limit of 0.
        if (limits == null || limits.indexOfKey(dayOfWeek) < 0) {
            return null;
        }

        return limits.get(dayOfWeek);
    }

    /**
     * Rebuilds the cache from scratch. The query filters only on isDeleted, so restrictions of
     * every companyId are included.
     */
    public synchronized static void updateCache() {
        sEmployeeLimitsCache = new SparseArray<>();

        List<DBBookingRestriction> restrictions = new Select()
            .from(DBBookingRestriction.class)
            .where("isDeleted = 0")
            .execute();

        if (restrictions == null || restrictions.isEmpty()) {
            return;
        }

        for (DBBookingRestriction restriction : restrictions) {
            List<DayTimeRestriction> restrictionItems = restriction.getDayTimeRestrictions();
            List<Integer> employeeIds = restriction.getEmployeeIds();

            // Restrictions without employees, without day entries or without a limit contribute
            // nothing.
            if (employeeIds == null || employeeIds.isEmpty() ||
                restrictionItems == null || restrictionItems.isEmpty() || restriction.limitPerPeriod == null) {
                continue;
            }

            for (Integer employeeId : employeeIds) {
                SparseIntArray employeeLimit = sEmployeeLimitsCache.get(employeeId);

                if (employeeLimit == null) {
                    employeeLimit = new SparseIntArray();
                    sEmployeeLimitsCache.put(employeeId, employeeLimit);
                }

                // Only enabled days add to the total.
                for (DayTimeRestriction restrictionItem : restrictionItems) {
                    if (!restrictionItem.enabled) {
                        continue;
                    }

                    // Limits add up across restrictions: limits of 5 and 3 that both cover an
                    // employee on day 1 give 8 for that day.
                    int limit = employeeLimit.get(restrictionItem.day, 0);
                    employeeLimit.put(restrictionItem.day, limit + restriction.limitPerPeriod);
                }
            }
        }
    }
}
