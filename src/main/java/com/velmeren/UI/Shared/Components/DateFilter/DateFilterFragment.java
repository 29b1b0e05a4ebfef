package com.velmeren.UI.Shared.Components.DateFilter;

import androidx.core.util.Pair;

import com.velmeren.isskit.Helpers.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * The date filter of the boarding screens. Only its value is part of this code; no picker is
 * written.
 */
public class DateFilterFragment {
    public enum DateFilterType {
        Today
    }

    public static class DateFilter {
        private final DateFilterType mType;

        public DateFilter(DateFilterType type) {
            mType = type;
        }

        /**
         * Today: from its start to its last millisecond, so the range covers one calendar day.
         */
        public Pair<Date, Date> getDateRange() {
            Date start = DateUtil.startOfDay(DateUtil.now());
            Calendar end = Calendar.getInstance();
            end.setTime(start);
            end.add(Calendar.DATE, 1);
            end.add(Calendar.MILLISECOND, -1);

            return new Pair<>(start, end.getTime());
        }
    }
}
