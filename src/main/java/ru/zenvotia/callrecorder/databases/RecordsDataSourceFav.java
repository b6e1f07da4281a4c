/*
 * Maps Records objects to and from rows of the records_fav table through a SQLiteDatabase that the
 * caller hands in. Writes turn a Records into ContentValues and match rows by _id. Reads run a
 * query, walk the cursor from the first row to the last, build one Records per row, and close the
 * cursor in a finally block. The list readers differ only in the WHERE clause they build
 * (direction, contact number or caller-supplied) and the ORDER BY clause picked from a sort
 * keyword. Errors inside the try blocks are logged, and the method then returns an empty or
 * partial list, or null for a single record.
 */
package ru.zenvotia.callrecorder.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.models.Filters;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Logger;

public class RecordsDataSourceFav {
    /**
     * Column names of records_fav. getAllColumns lists all fifteen for every query, and the same
     * names key the ContentValues and the cursor lookups.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_FILEPATH = "filepath";
    private static final String COLUMN_C_NUMBER = "c_number";
    private static final String COLUMN_C_NAME = "c_name";
    private static final String COLUMN_DATETIME = "datetime";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_DIRECTION = "direction";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_FILESIZE = "fileSize";
    private static final String COLUMN_CRYPT = "crypt";
    /**
     * The four res columns are written as empty strings on every insert and full update, and only
     * readRecord reads them back.
     */
    private static final String COLUMN_RES0 = "res0";
    private static final String COLUMN_RES1 = "res1";
    private static final String COLUMN_RES2 = "res2";
    private static final String COLUMN_RES3 = "res3";

    /**
     * Database handle shared by every method. This class never opens or closes it, so it has to
     * stay open for as long as the object is used.
     */
    private SQLiteDatabase mDatabase;

    RecordsDataSourceFav(Context context, SQLiteDatabase db) {
        mDatabase = db;
    }

    /**
     * Builds the full row for insert and update. _id is left out, so a full update never changes a
     * row's id. A null input gives null.
     */
    private ContentValues generateContentValuesFromObject(Records object){
        if (object == null){
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, object.getName());
        values.put(COLUMN_FILEPATH, object.getFilepath());
        values.put(COLUMN_C_NUMBER, object.getContactNumber());
        values.put(COLUMN_C_NAME, object.getContactName());
        values.put(COLUMN_DATETIME, object.getDatetime());
        values.put(COLUMN_DURATION, object.getDuration());
        values.put(COLUMN_DIRECTION, object.getDirection());
        values.put(COLUMN_NOTE, object.getNote());
        values.put(COLUMN_FILESIZE, object.getFilesize());
        values.put(COLUMN_CRYPT, object.getCrypt());
        // Every full write blanks the res columns, so update also replaces any earlier res values
        // with empty strings.
        values.put(COLUMN_RES0, "");
        values.put(COLUMN_RES1, "");
        values.put(COLUMN_RES2, "");
        values.put(COLUMN_RES3, "");
        return values;
    }

    /**
     * Holds only the note, so updateNote changes that one column and leaves every other column as
     * it was.
     */
    private ContentValues generateContentValuesFromObjectNote(Records object){
        if (object == null){
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTE, object.getNote());
        return values;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor onto a
     * row first. Each column is found by name, so the order of getAllColumns does not matter here.
     * The res columns are not copied into the object.
     */
    private Records generateObjectFromCursor(Cursor cursor){
        if (cursor == null){
            return null;
        }
        Records object = new Records();
        // _id is read as an int. Every other field is copied as a string, including duration and
        // file size.
        object.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        object.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        object.setFilepath(cursor.getString(cursor.getColumnIndex(COLUMN_FILEPATH)));
        object.setContactNumber(cursor.getString(cursor.getColumnIndex(COLUMN_C_NUMBER)));
        object.setContactName(cursor.getString(cursor.getColumnIndex(COLUMN_C_NAME)));
        object.setDatetime(cursor.getString(cursor.getColumnIndex(COLUMN_DATETIME)));
        object.setDuration(cursor.getString(cursor.getColumnIndex(COLUMN_DURATION)));
        object.setDirection(cursor.getString(cursor.getColumnIndex(COLUMN_DIRECTION)));
        object.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
        object.setFilesize(cursor.getString(cursor.getColumnIndex(COLUMN_FILESIZE)));
        object.setCrypt(cursor.getString(cursor.getColumnIndex(COLUMN_CRYPT)));

        return  object;
    }

    private String[] getAllColumns() {
        return new String[]{
        COLUMN_ID,
        COLUMN_NAME,
        COLUMN_FILEPATH,
        COLUMN_C_NUMBER,
        COLUMN_C_NAME,
        COLUMN_DATETIME,
        COLUMN_DURATION,
        COLUMN_DIRECTION,
        COLUMN_NOTE,
        COLUMN_FILESIZE,
        COLUMN_CRYPT,
        COLUMN_RES0,
        COLUMN_RES1,
        COLUMN_RES2,
        COLUMN_RES3};
    }

    /**
     * Deletes by the object's id, which is written straight into the WHERE text. Returns true when
     * at least one row was removed, and false for null or for no matching row.
     */
    public boolean delete(Records object){
        if (object == null){
            return false;
        }
        return mDatabase.delete("records_fav",
                             COLUMN_ID + " = " + object.getId(),
                             null) != 0;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so true means a row was added.
     */
    public boolean insert(Records object){
        if (object ==null){
            return false;
        }
        return mDatabase.insert("records_fav", null,
                             generateContentValuesFromObject(object)) != -1;
    }

    /**
     * Returns every row of the table. No ORDER BY is given, so the rows come in whatever order
     * SQLite yields.
     */
    public List<Records> read() {
        List<Records> objects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDatabase.query("records_fav", getAllColumns(), null,
                    null, null, null, null);
            // moveToFirst returns false on an empty result, which leaves the list empty.
            if (cursor != null && cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Records object = generateObjectFromCursor(cursor);
                    objects.add(object);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // A failure in the middle of the loop keeps the rows already added, so the caller can
            // receive a partial list.
            Logger.e(e.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the normal path and the failing path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return objects;
    }

    /**
     * Passes the caller's clauses unchanged to SQLiteDatabase.query. The selection uses ?
     * placeholders, filled in order from selectionArgs, and a null clause is simply left out of
     * the query.
     */
    public List<Records> read(String selection, String[] selectionArgs, String groupBy,
                             String having, String orderBy) {
        List<Records> objects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDatabase.query("records_fav", getAllColumns(),
                    selection, selectionArgs, groupBy, having, orderBy);
            if (cursor != null && cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Records object = generateObjectFromCursor(cursor);
                    objects.add(object);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return objects;
    }

    /**
     * Looks up one row by _id, with the id bound as a string argument. Returns null when no row
     * matches or when any error occurs.
     */
    public Records readRecord(long id){
        Cursor cursor = null;
        try {
            cursor = mDatabase.query("records_fav", getAllColumns(), COLUMN_ID + "=?",
                                      new String[]{String.valueOf(id)}, null, null, null, null);

            Records record = null;
            // moveToLast picks the last match if several rows share the id. On an empty result it
            // returns false, which leaves record null.
            if (cursor != null && cursor.moveToLast()) {
                // Unlike generateObjectFromCursor, this passes all fifteen columns to the
                // constructor, res ones included. The id goes through parseInt, so a non-numeric
                // value throws, and the method logs it and returns null.
                record = new Records(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ID))),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_FILEPATH)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_C_NUMBER)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_C_NAME)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_DATETIME)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_DURATION)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_DIRECTION)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_FILESIZE)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_CRYPT)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_RES0)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_RES1)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_RES2)),
                                    cursor.getString(cursor.getColumnIndex(COLUMN_RES3)));
            }
            // The finally block still closes the cursor after this return.
            return record;
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    public Filters readFilters(long id){
        return null;
    }

    /**
     * Rewrites every column except _id in the row with the object's id. Returns true when at least
     * one row changed.
     */
    public boolean update(Records object){
        if (object == null){
            return false;
        }
        return mDatabase.update("records_fav",
                             generateContentValuesFromObject(object), COLUMN_ID + " = " + object
                .getId(), null) != 0;
    }

    /**
     * Changes only the note of the row with the object's id, and returns true when a row was
     * updated.
     */
    public boolean updateNote(Records object){
        if (object == null){
            return false;
        }
        return mDatabase.update("records_fav",
                generateContentValuesFromObjectNote(object), COLUMN_ID + " = " + object
                        .getId(), null) != 0;
    }

    // запрос только всходящих вызовов
    public List<Records> readIn(String contactnumber, String sort) {
        Cursor cursor = null;
        // A null, empty or blank number drops the contact filter; for example, "  " trims to
        // empty. Any other value must equal c_number exactly, in addition to the direction
        // matching "in".
        if (contactnumber == null || contactnumber.trim().equalsIgnoreCase("")){
            // если номер контакта не указан
            if (sort.equalsIgnoreCase("byname")) {
                // Sort keywords match regardless of case. "byname" orders by contact name
                // descending, "bytime" by datetime ascending and "bysize" by file size ascending.
                // Any other keyword leaves the order to SQLite.
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"in"}, null, null, COLUMN_C_NAME + " DESC");
            } else if (sort.equalsIgnoreCase("bytime")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"in"}, null, null, COLUMN_DATETIME + " ASC");
            } else if (sort.equalsIgnoreCase("bysize")) {
                // In SQLite, casting to LONG gives numeric affinity, so stored sizes compare as
                // numbers. For example, "900" sorts before "2048", whereas plain text ordering
                // would put "2048" first.
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"in"}, null, null, "CAST(" + COLUMN_FILESIZE + " AS LONG) ASC");
            } else {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"in"}, null, null, null);
            }
        } else {
            // если номер контакта указан
            if (sort.equalsIgnoreCase("byname")) {
                // The number and the direction are bound to the two ? placeholders in the order
                // they appear in the selection.
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "in"}, null, null, COLUMN_C_NAME + " DESC");
            } else if (sort.equalsIgnoreCase("bytime")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "in"}, null, null, COLUMN_DATETIME + " ASC");
            } else if (sort.equalsIgnoreCase("bysize")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "in"}, null, null, "CAST(" + COLUMN_FILESIZE + " AS LONG) ASC");
            } else {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "in"}, null, null, null);
            }
        }

        List<Records> objects = new ArrayList<>();

        try {
            // This is the same row loop as in read(): one Records per row, and an empty list when
            // nothing matches.
            if (cursor != null && cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Records object = generateObjectFromCursor(cursor);
                    objects.add(object);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return objects;
    }

    // запрос только исходящих вызовов
    public List<Records> readOut(String contactnumber, String sort) {
        Cursor cursor = null;
        // Mirrors readIn, using the same contact and sort rules, but binds the direction value
        // "out" instead of "in".
        if (contactnumber == null || contactnumber.trim().equalsIgnoreCase("")){
            // если номер контакта не указан
            if (sort.equalsIgnoreCase("byname")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"out"}, null, null, COLUMN_C_NAME + " DESC");
            } else if (sort.equalsIgnoreCase("bytime")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"out"}, null, null, COLUMN_DATETIME + " ASC");
            } else if (sort.equalsIgnoreCase("bysize")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"out"}, null, null, "CAST(" + COLUMN_FILESIZE + " AS LONG) ASC");
            } else {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_DIRECTION + " =?",
                        new String[]{"out"}, null, null, null);
            }
        } else {
            // если номер контакта указан
            if (sort.equalsIgnoreCase("byname")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "out"}, null, null, COLUMN_C_NAME + " DESC");
            } else if (sort.equalsIgnoreCase("bytime")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "out"}, null, null, COLUMN_DATETIME + " ASC");
            } else if (sort.equalsIgnoreCase("bysize")) {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "out"}, null, null, "CAST(" + COLUMN_FILESIZE + " AS LONG) ASC");
            } else {
                cursor = mDatabase.query("records_fav", getAllColumns(),
                        COLUMN_C_NUMBER +" =? AND "+COLUMN_DIRECTION+" =?",
                        new String[]{contactnumber, "out"}, null, null, null);
            }
        }

        // Rows are collected in the order the chosen ORDER BY gives, so callers see the same
        // ordering as readIn.
        List<Records> objects = new ArrayList<>();

        try {
            if (cursor != null && cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Records object = generateObjectFromCursor(cursor);
                    objects.add(object);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return objects;
    }

    /**
     * Uses the same contact-number and sort rules as readIn and readOut but applies no direction
     * filter, so both directions come back.
     */
    public List<Records> read(String contactnumber, String sort) {
        Cursor cursor = null;
        List<Records> objects = new ArrayList<>();

        // Here the query itself runs inside the try, so a failing query is logged and an empty
        // list is returned.
        try {
            if (contactnumber == null || contactnumber.trim().equalsIgnoreCase("")){
                // если номер контакта не указан
                if (sort.equalsIgnoreCase("byname")) {
                    cursor = mDatabase.query("records_fav", getAllColumns(), null,
                            null, null, null, COLUMN_C_NAME + " DESC");
                } else if (sort.equalsIgnoreCase("bytime")) {
                    cursor = mDatabase.query("records_fav", getAllColumns(), null,
                            null, null, null, COLUMN_DATETIME + " ASC");
                } else if (sort.equalsIgnoreCase("bysize")) {
                    cursor = mDatabase.query("records_fav", getAllColumns(), null,
                            null, null, null, "CAST(" + COLUMN_FILESIZE + " AS LONG) ASC");
                } else {
                    cursor = mDatabase.query("records_fav", getAllColumns(), null,
                            null, null, null, null);
                }
            } else {
                // если номер контакта указан
                if (sort.equalsIgnoreCase("byname")) {
                    // A single ? placeholder binds the contact number, so the number is matched as
                    // a value and is never spliced into the SQL text.
                    cursor = mDatabase.query("records_fav", getAllColumns(),
                            COLUMN_C_NUMBER +" = ?",
                            new String[]{contactnumber}, null, null, COLUMN_C_NAME + " DESC");
                } else if (sort.equalsIgnoreCase("bytime")) {
                    cursor = mDatabase.query("records_fav", getAllColumns(),
                            COLUMN_C_NUMBER +" = ?",
                            new String[]{contactnumber}, null, null, COLUMN_DATETIME + " ASC");
                } else if (sort.equalsIgnoreCase("bysize")) {
                    cursor = mDatabase.query("records_fav", getAllColumns(),
                            COLUMN_C_NUMBER +" = ?",
                            new String[]{contactnumber}, null, null, "CAST(" + COLUMN_FILESIZE + " AS LONG) ASC");
                } else {
                    cursor = mDatabase.query("records_fav", getAllColumns(),
                            COLUMN_C_NUMBER +" = ?",
                            new String[]{contactnumber}, null, null, null);
                }
            }

            // Builds the result list the same way as the other readers, closing the cursor in
            // finally.
            if (cursor != null &&cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Records object = generateObjectFromCursor(cursor);
                    objects.add(object);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return objects;
    }
}
