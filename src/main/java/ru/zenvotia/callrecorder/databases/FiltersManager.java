/*
 * Keeps one process-wide filters database connection and its FiltersDataSource in static fields,
 * and copies the database file to and from another path for backup and restore. openDB opens the
 * connection through the FiltersDBHelper singleton and builds the data source around it.
 * getDataSource builds a data source lazily if none exists, and closeDB closes the connection and
 * drops the data source so the next call rebuilds it. The backup helpers read and write the file
 * at the app's databases path directly instead of going through SQLite.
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

public class FiltersManager {

    private static FiltersDBHelper mHelper;
    private static SQLiteDatabase mDatabase;
    private static FiltersDataSource mDataSource;

    public static void openDB(Context context) {
        // Also reopens a handle that was closed, since closeDB's helper branch closes the database
        // without clearing mDatabase.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mHelper = FiltersDBHelper.getInstance(context);
            mDatabase = mHelper.getWritableDatabase();
            mDataSource = new FiltersDataSource(context, mDatabase);
        }
    }

    public static void closeDB() {
        // With a helper present, the helper closes its database; otherwise the stored handle is
        // closed directly and cleared.
        if (mHelper != null) {
            SQLiteDatabase database = mHelper.getReadableDatabase();
            if (database != null && database.isOpen()) {
                database.close();
            }
            mHelper.close();
            mHelper = null;
            if (mDataSource != null) mDataSource = null;
        } else {
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.close();
                mDatabase = null;
            }
            if (mDataSource != null) mDataSource = null;
        }
    }

    public static FiltersDataSource getDataSource(Context context) {
        if (mDataSource == null) {
            // mDatabase is not set here, so a later openDB still opens its own handle and replaces
            // this data source.
            SQLiteDatabase database = FiltersDBHelper.getInstance(context).getWritableDatabase();
            mDataSource = new FiltersDataSource(context, database);
        }
        return mDataSource;
    }



    //функции для бэкапа
    private static boolean isSDCardWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Backup and import read and overwrite the file at this path, built from the package name.
     */
    private static String dbPath(Context context) {
        String packageName = context.getPackageName();
        return "/data/data/" + packageName + "/databases/filters.db";
    }
    /**
     * Overwrites the database file with the one at sourcePath; returns false when the source does
     * not exist and lets IOException reach the caller.
     */
    public static boolean importDatabase(Context context, String sourcePath) throws IOException {
        File sourceDatabase = new File(sourcePath);
        File currentDatabase = new File(dbPath(context));

        if (sourceDatabase.exists()) {
            FileInputStream fromFile = new FileInputStream(sourceDatabase);
            FileOutputStream toFile = new FileOutputStream(currentDatabase);
            copyFile(fromFile, toFile);
            return true;
        }
        return false;
    }
    private static void copyFile(FileInputStream fromFile, FileOutputStream toFile)
            throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // Copies the whole source in one transferTo call starting at offset 0.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            // The nested finally closes toChannel even if closing fromChannel throws.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }
    /**
     * Returns false when external storage is not mounted or any read or write throws; otherwise
     * copies the database file to backupDbPath 1024 bytes at a time.
     */
    public static boolean backupDatabase(Context context, String backupDbPath) {
        int count;
        File dbFile;
        byte[] buffer;
        if (isSDCardWriteable()) {
            String dbPath = dbPath(context);
            dbFile = new File(dbPath);
            // The streams close even when a read or write fails.
            try (FileInputStream input = new FileInputStream(dbFile);
                 OutputStream output = new FileOutputStream(backupDbPath)) {
                buffer = new byte[1024];

                // read returns -1 at end of file, which ends the loop.
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


}
