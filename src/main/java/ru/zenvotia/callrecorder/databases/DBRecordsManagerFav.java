/*
 * Same pattern for the favourites database callrecorder_fav.db. Package-visible static fields hold
 * the open database, the RecordsDBHelperFav helper and the RecordsDataSourceFav. openDB or
 * getDataSource create the data source, and closeDB releases it so the next call reopens.
 * backupDatabase streams the raw file to a chosen path, and importDatabase copies a file back over
 * it through a FileChannel.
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

public class DBRecordsManagerFav {
	
	static SQLiteDatabase favDatabase;
	static RecordsDBHelperFav favHelper;
	static RecordsDataSourceFav favDataSource;

	/**
	 * Returns true only if external storage is mounted and the copy finished. Any failure,
	 * including a missing favourites file, is caught and gives false.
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
			    // The loop stops when read returns -1 at end of file. Each pass writes only the
			    // len bytes just read.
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
	 * Closes through the helper when one was opened, otherwise through the bare database handle.
	 * In both cases favDataSource is dropped, so getDataSource builds it again on the next call.
	 */
	public static void closeDB() {
		if (favHelper != null) {
			SQLiteDatabase db = favHelper.getReadableDatabase();
			if (db != null && db.isOpen()) db.close();
			favHelper.close();
			favHelper = null;

		} else if (favDatabase != null && favDatabase.isOpen()) {
			favDatabase.close();
			favDatabase = null;
		}
		if (favDataSource != null) {
			favDataSource = null;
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
				
			// A single transfer from position 0 covering the whole source size. The nested finally
			// still closes out if closing in throws.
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
	 * /data/data/ru.zenvotia.callrecorder/databases/callrecorder_fav.db.
	 */
	private static String dbPath(Context context) {
		
		return "/data/data/" + context.getPackageName() + "/databases/callrecorder_fav.db";
		
	}

	/**
	 * Lazily builds the data source on the helper's writable database. It sets neither favDatabase
	 * nor favHelper.
	 */
	public static RecordsDataSourceFav getDataSource(Context context) {
		if (favDataSource == null) {
			SQLiteDatabase db = RecordsDBHelperFav.getInstance(context).getWritableDatabase();
			favDataSource = new RecordsDataSourceFav(context, db);
			}
		return favDataSource;
	}

	/**
	 * Returns false without writing when the input file is absent. Otherwise the favourites file
	 * is overwritten, and I/O errors reach the caller as IOException.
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
	 * True only for MEDIA_MOUNTED; a read-only mount gives false.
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
	 * Acts only when no open favourites database is held, and then replaces the helper, the
	 * database and the data source together.
	 */
	public static void openDB(Context context) {
		if (favDatabase == null || !favDatabase.isOpen()) {
			favHelper = RecordsDBHelperFav.getInstance(context);
			favDatabase = favHelper.getWritableDatabase();
			favDataSource = new RecordsDataSourceFav(context, favDatabase);
			}
		
	}

}
