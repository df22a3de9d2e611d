// Stand-in for ActiveAndroid's Model (com.activeandroid ORM): a row of the subclass's @Table, saved, loaded,
// and deleted by its "Id" column; a column holding another Model stores that row's id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Forgets the row, so the next save inserts a new one. */
    public final void resetId() {
        mId = null;
    }

    /**
     * Unlike ActiveAndroid, save and delete notify no ContentResolver, and no type serializer
     * converts a value first.
     */
    public final Long save() {
        Cache.TableInfo table = Cache.tableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                Object value = column.getValue().get(this);
                String name = column.getKey();
                if (value == null) values.putNull(name);
                else if (value instanceof Model) values.put(name, ((Model) value).getId());
                else if (value instanceof Enum) values.put(name, ((Enum<?>) value).name());
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof byte[]) values.put(name, (byte[]) value);
                else if (value instanceof Float || value instanceof Double) values.put(name, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = Cache.openDatabase().insert(table.name, null, values);
        } else {
            Cache.openDatabase().update(table.name, values, "Id=?", new String[]{mId.toString()});
        }
        Cache.addEntity(this);
        return mId;
    }

    public final void delete() {
        Cache.openDatabase().delete(Cache.tableInfo(getClass()).name, "Id=?", new String[]{String.valueOf(mId)});
        Cache.removeEntity(this);
    }

    /** The rows of the given class whose foreignKey column points at this row. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + "=?", getId()).execute();
    }

    /** Sets the columns from the cursor's current row; a NULL column keeps the field's value. */
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Map.Entry<String, Field> column : Cache.tableInfo(getClass()).columns.entrySet()) {
                int i = cursor.getColumnIndexOrThrow(column.getKey());
                if (cursor.isNull(i)) continue;
                Field field = column.getValue();
                Class<?> type = field.getType();
                Object value;
                // Only these field types are read; ActiveAndroid also reads short, byte and char
                // fields and applies type serializers, while here any other type is read as a
                // String.
                if (type == boolean.class || type == Boolean.class) value = cursor.getInt(i) != 0;
                else if (type == int.class || type == Integer.class) value = cursor.getInt(i);
                else if (type == long.class || type == Long.class) value = cursor.getLong(i);
                else if (type == float.class || type == Float.class) value = cursor.getFloat(i);
                else if (type == double.class || type == Double.class) value = cursor.getDouble(i);
                else if (type == byte[].class) value = cursor.getBlob(i);
                else if (type.isEnum()) value = enumValue(type, cursor.getString(i));
                else if (Model.class.isAssignableFrom(type)) value = load(type, cursor.getLong(i));
                else value = cursor.getString(i);
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Cache.addEntity(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Model load(Class<?> type, long id) {
        Model entity = Cache.getEntity(type, id);
        if (entity == null) {
            entity = new Select().from(type.asSubclass(Model.class)).where("Id=?", id).executeSingle();
        }
        return entity;
    }
}
