/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small object mapper over
 * android.database.sqlite with only the members this app calls.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query: new Select().from(Model.class)... */
public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
