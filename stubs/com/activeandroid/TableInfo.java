/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small object mapper over
 * android.database.sqlite with only the members this app calls.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A model class's table: its name, id column and the @Column fields of the class and its bases. */
final class TableInfo {
    final String name;
    final String idColumn;
    final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        name = table.name();
        idColumn = table.id();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    /**
     * Reflects over the class anew on each call, whereas ActiveAndroid keeps one TableInfo per
     * model in its Cache.
     */
    static TableInfo of(Class<?> type) {
        return new TableInfo(type);
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(idColumn).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Class<?> t = field.getType();
            String sqlType = t == String.class ? "TEXT"
                    : (t == Double.class || t == double.class || t == Float.class || t == float.class) ? "REAL"
                    : "INTEGER";
            // Column names are always the field names here, whereas ActiveAndroid uses the name
            // given in @Column and falls back to the field name only when that name is empty.
            sql.append(", ").append(field.getName()).append(' ').append(sqlType);
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                Object value = field.get(model);
                String column = field.getName();
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    void load(Model model, Cursor cursor) {
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(idColumn)));
        try {
            for (Field field : fields) {
                int index = cursor.getColumnIndexOrThrow(field.getName());
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (t == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (t == Integer.class || t == int.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == Long.class || t == long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == Boolean.class || t == boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (t == Double.class || t == double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (t == Float.class || t == float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (t == Date.class) {
                    field.set(model, new Date(cursor.getLong(index)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
