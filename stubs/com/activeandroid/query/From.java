/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small object mapper over
 * android.database.sqlite with only the members this app calls.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A SELECT of whole rows; clauses are joined with AND and their values bound as parameters. */
public final class From {
    private final Class<? extends Model> mType;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        mWhere.append(mWhere.length() == 0 ? "(" : " AND (").append(clause).append(')');
        for (Object arg : args) {
            mArgs.add(toArgument(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return query(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String toArgument(Object arg) {
        if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        } else if (arg instanceof Date) {
            return String.valueOf(((Date) arg).getTime());
        }
        return String.valueOf(arg);
    }

    private <T extends Model> List<T> query(String limit) {
        return ActiveAndroid.query(mType, mWhere.length() == 0 ? null : mWhere.toString(),
                mArgs.toArray(new String[0]), mOrderBy, limit);
    }
}
