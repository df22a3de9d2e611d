// Stand-in for ActiveAndroid's Cache (com.activeandroid ORM): the open database, each model class's table
// (created on first use from its @Table/@Column fields) and the rows already loaded, one object per row.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    /** Database key the SDK derives (DbData.getDbk, Misc.getDbk) and keeps here. */
    public static String dbk;

    private static DatabaseHelper helper;
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();
    private static final LruCache<String, Model> entities = new LruCache<>(1024);

    private Cache() {}

    static synchronized void initialize(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
    }

    public static SQLiteDatabase openDatabase() {
        return helper.getWritableDatabase();
    }

    /** The table of a model class, created in the database the first time the class is used (unlocked: the
     * CREATE is idempotent, and a lock here could wait on another thread's transaction). */
    static TableInfo tableInfo(Class<?> type) {
        // ActiveAndroid creates every model's table along with the database; here a table is made
        // only on its class's first lookup, so a model not yet touched in the process has no
        // table.
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.name).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, Field> column : info.columns.entrySet()) {
                sql.append(", ").append(column.getKey()).append(' ').append(sqlType(column.getValue().getType()));
            }
            openDatabase().execSQL(sql.append(')').toString());
            tables.put(type, info);
        }
        return info;
    }

    public static String getTableName(Class<?> type) {
        return tableInfo(type).name;
    }

    /**
     * No type serializers are used here, unlike ActiveAndroid, whose built-in ones store a Date or
     * Calendar as a number; here such a field gets a TEXT column.
     */
    private static String sqlType(Class<?> type) {
        if (type == byte[].class) return "BLOB";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class || Model.class.isAssignableFrom(type)) return "INTEGER";
        return "TEXT";
    }

    public static Model getEntity(Class<?> type, long id) {
        return entities.get(tableInfo(type).name + "@" + id);
    }

    static void addEntity(Model entity) {
        entities.put(tableInfo(entity.getClass()).name + "@" + entity.getId(), entity);
    }

    static void removeEntity(Model entity) {
        entities.remove(tableInfo(entity.getClass()).name + "@" + entity.getId());
    }

    /** Table name and the @Column fields (by column name) of a model class and its superclasses. */
    static final class TableInfo {
        final String name;
        final Map<String, Field> columns = new LinkedHashMap<>();

        TableInfo(Class<?> type) {
            Table table = type.getAnnotation(Table.class);
            name = table != null ? table.name() : type.getSimpleName();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column != null && !columns.containsKey(column.name())) {
                        field.setAccessible(true);
                        columns.put(column.name(), field);
                    }
                }
            }
        }
    }
}
