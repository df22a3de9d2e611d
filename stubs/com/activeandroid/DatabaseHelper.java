// Stand-in for ActiveAndroid's DatabaseHelper (com.activeandroid ORM): opens the app's SQLite file and
// records the version an upgrade came from; tables are created per model class on first use (see Cache).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    /** Database name and version; the callers' checks (upgradedFrom < 4, < 5) imply version 5 or later. */
    static final String NAME = "Application.db";
    static final int VERSION = 5;

    /** Version the database was upgraded from in this process, -1 when it was not upgraded. */
    public static int upgradedFrom = -1;

    DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Unlike ActiveAndroid, this creates no tables here, and upgrades run no migration scripts.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradedFrom = oldVersion;
    }
}
