// Stand-in for ActiveAndroid's util.ReflectionUtils (com.activeandroid ORM): only the private-field reader the code calls.
package com.activeandroid.util;

public final class ReflectionUtils {
    private ReflectionUtils() {}

    /** Value of the field declared by the class on the object, or null when it can't be read. */
    public static Object getPrivateField(Class<?> type, Object object, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }
}
