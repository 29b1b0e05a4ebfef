/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small object mapper over
 * android.database.sqlite with only the members this app calls.
 */
package com.activeandroid;

import android.content.ContentValues;

/** A row of the table that the subclass's @Table names, with its @Column fields as columns. */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /** Inserts the row, or updates it once it has an id; returns the row id, or -1 on failure. */
    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        ContentValues values = table.toValues(this);
        android.database.sqlite.SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());

        if (mId == null) {
            long id = db.insert(table.name, null, values);
            if (id != -1) {
                mId = id;
            }
            return id;
        }

        db.update(table.name, values, table.idColumn + " = ?", new String[]{String.valueOf(mId)});
        return mId;
    }
}
