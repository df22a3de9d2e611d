/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.sqlcipher:android-database-sqlcipher). Its native libraries are built
 * for Android devices and can't load on this JVM host, so loadLibs has nothing to load: the ActiveAndroid replacement
 * in stubs/ stores the database through android.database.sqlite.
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {
    public static void loadLibs(Context context) {
    }
}
