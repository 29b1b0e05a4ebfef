/*
 * Maps employee rows and checks the session employee's permissions. hasPermissionForCurrentUser
 * takes the employee id from UserSession, loads that non-deleted row and looks the rule up in the
 * list parsed from the permissionRuleIds JSON. Having no session employee, no matching row or
 * unparseable JSON each gives false.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

@Table(name = "DBEmployee", id = "_id")
public class DBEmployee extends SyncableEntity {
    /** The ids of the permission rules the employee holds, as a JSON list. */
    @Column
    public String permissionRuleIds;

    private List<Integer> getPermissionRuleIds() {
        if (TextUtils.isEmpty(permissionRuleIds)) {
            return new ArrayList<>();
        }

        try {
            // An empty value or a failed parse gives an empty list, which holds no rule.
            return JsonParser.fromJson(permissionRuleIds, new TypeToken<List<Integer>>(){}.getType());
        } catch (Exception ex) {
            LogManager.log(ex, "PermissionRuleIds deserialization failed");
            return new ArrayList<>();
        }
    }

    /**
     * True when the current employee of the session holds the rule.
     */
    public static boolean hasPermissionForCurrentUser(Integer ruleId) {
        Integer employeeId = UserSession.getInstance().getCurrentEmployeeId();
        if (employeeId == null) {
            return false;
        }

        DBEmployee employee = new Select()
                .from(DBEmployee.class)
                .where("isDeleted = 0")
                .and("id = ?", employeeId)
                .executeSingle();

        // contains compares with equals, so a rule id of 5 matches a 5 in the parsed list.
        return employee != null && employee.getPermissionRuleIds().contains(ruleId);
    }
}
