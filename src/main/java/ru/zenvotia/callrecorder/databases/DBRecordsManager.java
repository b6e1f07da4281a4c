/*
 * Holds one shared handle to the call records database callrecorder.db and its RecordsDataSource
 * in static fields, and copies the raw database file out to a backup or in from an import file.
 * openDB and getDataSource build the data source on the RecordsDBHelper singleton's writable
 * database. closeDB closes that database and drops the references, so the next open call rebuilds
 * them. Backup copies through a byte loop, and import copies through a FileChannel transfer.
 */
package ru.zenvotia.callrecorder.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class DBRecordsManager {
	
	private static SQLiteDatabase mDatabase;
	private static RecordsDBHelper mHelper;
	private static RecordsDataSource mDataSource;

	/**
	 * Returns true only when external storage is mounted and the whole copy ran. Any exception,
	 * such as a missing source file or an unwritable target path, makes it return false.
	 */
	public static boolean backupDatabase(Context context, String backupDBPath) {
		boolean result = false;
		
		if (isSDCardWriteable()) {
			File currentDB = new File(dbPath(context));
			// The streams close even when opening the copy or a read or write fails.
			try (FileInputStream is = new FileInputStream(currentDB);
				 OutputStream os = new FileOutputStream(backupDBPath)) {
			
				// Copy one file to the other
			    byte[] buff = new byte[1024];
			    int len;
			    // read returns -1 at end of file, which ends the loop.
			    while ((len = is.read(buff)) > 0) {
			    	os.write(buff, 0, len);
			    	}			    
			    os.flush();
			    os.close();
			    is.close();
			    
			    result = true;
			    } catch (Exception e) {
				}
			}
		
		return result;
		
	}

	/**
	 * If a helper was opened, the database is closed through it; otherwise a database opened
	 * without the helper is closed. The data source is dropped in both cases, so getDataSource
	 * builds a new one on the next call.
	 */
	public static void closeDB() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			if (db != null && db.isOpen()) db.close();
			mHelper.close();
			mHelper = null;

		} else if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
		if (mDataSource != null) {
			mDataSource = null;
		}		
	}

	private static void copyFile ( FileInputStream source, FileOutputStream destination ) throws IOException 
	{
		FileChannel in = null;
		FileChannel out = null;
		try
		{
			in = source.getChannel();
			out = destination.getChannel();
				
			// Transfers from position 0 for in.size() bytes. The nested finally closes out even if
			// closing in throws.
			in.transferTo( 0, in.size(), out );
		}
		finally 
		{
			try
			{
				if( in != null )
					in.close();
			}
			finally
			{
				if( out != null )
					out.close();
			}
		}
	}

	/**
	 * For example, package ru.zenvotia.callrecorder gives
	 * /data/data/ru.zenvotia.callrecorder/databases/callrecorder.db.
	 */
	private static String dbPath(Context context) {
		
		return "/data/data/" + context.getPackageName() + "/databases/callrecorder.db";
		
	}

	/**
	 * Builds the data source lazily on the helper's writable database. Unlike openDB, it leaves
	 * mDatabase and mHelper unset.
	 */
	public static RecordsDataSource getDataSource(Context context) {
		if (mDataSource == null) {
			SQLiteDatabase db = RecordsDBHelper.getInstance(context).getWritableDatabase();
			mDataSource = new RecordsDataSource(context, db);
			}
		return mDataSource;
	}

	/**
	 * Returns false, with nothing written, when the input file does not exist. Otherwise the
	 * database file is overwritten, and copy errors propagate as IOException.
	 */
	public static boolean importDatabase(Context context, String inpFileName) throws IOException {
		File thefile = new File(inpFileName);
		File outpFile = new File(dbPath(context));
		
		if (thefile.exists()) {
			copyFile(new FileInputStream(thefile), new FileOutputStream(outpFile));
			return true;
			
		} else return false;
		
		
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount gives false.
	 */
	private static boolean isSDCardWriteable() {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
			}
		else {
			return false;			
			}
		
	}

	/**
	 * Acts only when no open database is held, and then replaces both the database handle and the
	 * data source.
	 */
	public static void openDB(Context context) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mHelper = RecordsDBHelper.getInstance(context);
			mDatabase = mHelper.getWritableDatabase();
			mDataSource = new RecordsDataSource(context, mDatabase);
			}
		
	}

}
