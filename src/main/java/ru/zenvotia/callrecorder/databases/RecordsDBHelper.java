/*
 * Opens, and creates on first use, the callrecorder.db SQLite database holding the records table,
 * whose rows carry a file path, caller number and name, date, duration and other text fields. One
 * shared helper per process is handed out by getInstance, built from the application context.
 */
package ru.zenvotia.callrecorder.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class RecordsDBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static RecordsDBHelper sInstance;

    /**
     * Also stores itself as the shared instance.
     */
    private RecordsDBHelper(Context context) {
        super(context, "callrecorder.db", null, DATABASE_VERSION);
        sInstance = this;
    }

    public static synchronized RecordsDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the helper from holding on to a shorter-lived context.
            sInstance = new RecordsDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is not null and unique, so inserting a second row with an existing name fails.
        db.execSQL("create table records (_id integer primary key," +
                "name text not null unique," +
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
        // Any version change drops the table and recreates it empty, so stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS " + "records");
        onCreate(db);
    }
}
