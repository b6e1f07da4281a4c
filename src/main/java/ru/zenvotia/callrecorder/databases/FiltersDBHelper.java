/*
 * Singleton SQLiteOpenHelper for filters.db, holding a single filters_table with an integer _id,
 * name and number text columns, and the text columns res0 to res3.
 */
package ru.zenvotia.callrecorder.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FiltersDBHelper extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 1;

	private static FiltersDBHelper sInstance;

	private FiltersDBHelper(Context context) {
		super(context, "filters.db", null, DATABASE_VERSION);
		sInstance = this;
		}

    /**
     * synchronized so that concurrent first calls build only one instance. The application context
     * is passed, so the helper holds no activity.
     */
    public static synchronized FiltersDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FiltersDBHelper(context
            		.getApplicationContext());
        }
        return sInstance;
    }

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// создаем таблицу с полями
		db.execSQL("create table filters_table (" 
					+ "_id" + " integer primary key,"
					+ "name" + " text,"
					+ "number" + " text," 							
					+ "res0 text," 					
					+ "res1 text," 					
					+ "res2 text," 					
					+ "res3 text" 							
					+ ");");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		db.execSQL("DROP TABLE IF EXISTS filters_table");
		onCreate(db);
	}

	
	
}
