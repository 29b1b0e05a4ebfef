package com.velmeren.UI.Shared.Components.DateFilter;

import androidx.core.util.Pair;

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
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = (Calendar) start.clone();
            end.add(Calendar.DATE, 1);
            end.add(Calendar.MILLISECOND, -1);

            return new Pair<>(start.getTime(), end.getTime());
        }
    }
}
