// Stand-in for ActiveAndroid (com.activeandroid ORM): a small replacement over android.database.sqlite.
// The original (a SQLCipher build) keys the file with Cache.dbk; this one stores it unencrypted.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {
    private ActiveAndroid() {}

    /**
     * Reads no manifest settings, unlike ActiveAndroid's initialize.
     */
    public static void initialize(Context context) {
        Cache.initialize(context);
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
