/*
 * Opens, and creates on first use, callrecorder_fav.db with a records_fav table that has the same
 * columns as the records table but no not-null or unique rule on name, so duplicate names are
 * allowed.
 */
package ru.zenvotia.callrecorder.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordsDBHelperFav extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "callrecorder_fav.db";

    private static final int DATABASE_VERSION = 1;
    private static RecordsDBHelperFav sInstance;

    /**
     * Public, so callers can build extra instances; each construction replaces the shared instance
     * that getInstance returns.
     */
    public RecordsDBHelperFav(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        sInstance = this;
    }

    public static synchronized RecordsDBHelperFav getInstance(Context context) {
        if (sInstance == null) {
            // Built from the application context so the shared helper does not hold a
            // shorter-lived context.
            sInstance = new RecordsDBHelperFav(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table records_fav (_id integer primary key," +
                "name text," +
                "filepath text," +
                "c_number text," +
                "c_name text," +
                "datetime text," +
                "duration text," +
                "direction text," +
                "note text," +
                "fileSize text," +
                "crypt text," +
                "res0 text," +
                "res1 text," +
                "res2 text," +
                "res3 text" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops records_fav and recreates it empty, losing its rows.
        db.execSQL("DROP TABLE IF EXISTS " + "records_fav");
        onCreate(db);
    }
}
