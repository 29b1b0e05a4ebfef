package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

@Table(name = "DBCompany", id = "_id")
public class DBCompany extends SyncableEntity {
    public static class BoardingSettings {
        @SerializedName("checkOutGraceTime") public Integer checkOutGraceTime;

        /** Minutes after the end of a stay before it counts as a late check-out. */
        public int getCheckOutGraceTime() {
            return checkOutGraceTime == null ? 0 : checkOutGraceTime;
        }
    }

    /** The boarding settings as JSON. */
    @Column
    public String boardingSettings;

    /**
     * The row of the session's company, or null.
     */
    public static DBCompany currentCompany() {
        Integer companyId = UserSession.getInstance().getCurrentCompanyId();
        if (companyId == null) {
            return null;
        }

        return new Select()
                .from(DBCompany.class)
                .where("isDeleted = 0")
                .and("id = ?", companyId)
                .executeSingle();
    }

    /**
     * Empty or unparseable JSON gives the default settings; the failure is logged.
     */
    public BoardingSettings getBoardingSettings() {
        BoardingSettings settings = null;

        if (!TextUtils.isEmpty(boardingSettings)) {
            try {
                settings = JsonParser.fromJson(boardingSettings, BoardingSettings.class);
            } catch (Exception ex) {
                LogManager.log(ex, "BoardingSettings deserialization failed");
            }
        }

        return settings != null ? settings : new BoardingSettings();
    }
}
