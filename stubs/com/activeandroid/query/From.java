// Stand-in for ActiveAndroid's query.From (com.activeandroid ORM): the FROM/WHERE/ORDER BY part of a
// Select or Delete; execute runs it, Select's rows coming back as model objects.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only where and orderBy; ActiveAndroid's From also has joins, groupBy, having, limit and
 * offset.
 */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private Object[] args = new Object[0];
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String where, Object... args) {
        this.where = where;
        this.args = args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching rows for a Select; a Delete removes them and returns null. */
    public <T extends Model> List<T> execute() {
        // Unlike ActiveAndroid, no ContentResolver is notified of the deleted rows.
        if (delete) {
            Cache.openDatabase().execSQL("DELETE FROM " + Cache.getTableName(type) + (where != null ? " WHERE " + where : ""), arguments(args));
            return null;
        }
        return query("");
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql("SELECT 1", " LIMIT 1"), arguments(args))) {
            return cursor.moveToFirst();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql("SELECT *", limit), arguments(args))) {
            int id = cursor.getColumnIndexOrThrow("Id");
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model entity = Cache.getEntity(type, cursor.getLong(id));
                if (entity == null) {
                    entity = constructor.newInstance();
                }
                entity.loadFromCursor(cursor);
                rows.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private String sql(String select, String limit) {
        return select + " FROM " + Cache.getTableName(type) + (where != null ? " WHERE " + where : "") + (orderBy != null ? " ORDER BY " + orderBy : "") + limit;
    }

    /** Bind values as text; a Boolean is 1/0 and a Model its id. */
    static String[] arguments(Object[] args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean) arg = (Boolean) arg ? 1 : 0;
            if (arg instanceof Model) arg = ((Model) arg).getId();
            strings[i] = String.valueOf(arg);
        }
        return strings;
    }
}
