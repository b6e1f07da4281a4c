/*
 * Maps filter entries between the filters_table SQLite table and the Filters and Exceptions
 * models, and runs reads, inserts, updates and deletes on that table. Each entry's list type is
 * stored in res0. The queries tell black-list rows from white-list rows by matching that column
 * against the strings black and white, and white rows come back as Exceptions rather than Filters.
 * Every method works on the one SQLiteDatabase handed to the constructor, and none of them opens
 * or closes it; FiltersManager builds this class around the handle it opens.
 */
package ru.zenvotia.callrecorder.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.models.Exceptions;
import ru.zenvotia.callrecorder.models.Filters;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Logger;

public class FiltersDataSource {

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_NUMBER = "number";
    /**
     * Holds the list type, and the black and white queries filter on this column.
     */
    private static final String COLUMN_RES0 = "res0";
    /**
     * res1 to res3 are written as empty strings on every insert and update and are never read back
     * into a model.
     */
    private static final String COLUMN_RES1 = "res1";
    private static final String COLUMN_RES2 = "res2";
    private static final String COLUMN_RES3 = "res3";

    /**
     * Connection supplied by the caller and the only state the class keeps, so each result
     * reflects the table at call time.
     */
    private SQLiteDatabase mDatabase;

    /**
     * The context is accepted but not stored; only the database handle is kept.
     */
    FiltersDataSource(Context context, SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Builds the row for insert and update from name, number and list type; _id is not put, so
     * update never rewrites the key. Returns null for a null model.
     */
    private ContentValues generateContentValuesFromObject(Filters object) {
        if (object == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, object.getName());
        values.put(COLUMN_NUMBER, object.getNumber());
        values.put(COLUMN_RES0, object.getListType());
        values.put(COLUMN_RES1, "");
        values.put(COLUMN_RES2, "");
        values.put(COLUMN_RES3, "");
        return values;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must include _id, name, number
     * and res0; it does not move the cursor.
     */
    private Filters generateObjectFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Filters item = new Filters();
        item.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        item.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        item.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER)));
        item.setListType(cursor.getString(cursor.getColumnIndex(COLUMN_RES0)));

        return item;
    }
    /**
     * Same mapping as generateObjectFromCursor but into an Exceptions model, used for white-list
     * rows.
     */
    private Exceptions generateObjectFromCursorExceptions(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Exceptions item = new Exceptions();
        item.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        item.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        item.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER)));
        item.setListType(cursor.getString(cursor.getColumnIndex(COLUMN_RES0)));

        return item;
    }

    /**
     * Projection of every column in table order, used by the queries that build full models.
     */
    private String[] getAllColumns() {
        return new String[] {
                COLUMN_ID,
                COLUMN_NAME,
                COLUMN_NUMBER,
                COLUMN_RES0,
                COLUMN_RES1,
                COLUMN_RES2,
                COLUMN_RES3
        };
    }

    /**
     * Deletes by _id only, so the other fields of item are ignored; true when at least one row was
     * removed, false for null or no match.
     */
    public boolean delete(Filters item) {
        if (item == null) {
            return false;
        }
        long result = mDatabase.delete("filters_table", "_id = " + item.getId(), null);
        return result != 0;
    }

    /**
     * White-list entries live in the same table, so this removes the row with the Exceptions
     * item's _id exactly as delete does.
     */
    public boolean deleteExceptions(Exceptions item) {
        if (item == null) {
            return false;
        }
        long result = mDatabase.delete("filters_table", "_id = " + item.getId(), null);
        return result != 0;
    }

    /**
     * Counts rows by loading them all into a cursor; returns -1 when the query throws, so a
     * failure can be told apart from an empty table, which gives 0.
     */
    public int getCount() {
        int count = -1;

        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery("SELECT  * FROM filters_table", null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e){
            Logger.e(e.getMessage());
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * SQLiteDatabase.insert returns the new row id or -1 on error, so false means the row was not
     * stored or item was null.
     */
    public boolean insert(Filters item) {
        if (item == null) {
            return false;
        }
        long result = mDatabase.insert("filters_table", null, generateContentValuesFromObject(item));
        return result != -1;
    }

    /**
     * Returns every row as a Filters model, both list types included; an empty table gives an
     * empty list, never null.
     */
    public List<Filters> read() {
        Cursor cursor = mDatabase.query(
                "filters_table",
                getAllColumns(),
                null,
                null,
                null,
                null,
                null
        );
        List<Filters> items = new ArrayList<Filters>();
        // moveToFirst is false for an empty result, which skips the loop.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Filters item = generateObjectFromCursor(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    public Records readRecord(long record) {
        return null;
    }

    /**
     * Always restricts to rows whose res0 is black, passing the groupBy, having and orderBy
     * clauses through to the query.
     */
    public List<Filters> read(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cursor = mDatabase.query(
                "filters_table",
                getAllColumns(),
                COLUMN_RES0 + " = ?",
                new String[] {"black"},
                groupBy,
                having,
                orderBy
        );
        List<Filters> items = new ArrayList<Filters>();
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Filters item = generateObjectFromCursor(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }


    /**
     * Returns the number column of every row, black and white alike; if the query or a read
     * throws, the error is logged and the numbers collected so far are returned.
     */
    public List<String> readAllNumbers() {
        List<String> listNumbers = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Only the number column is fetched, so generateObjectFromCursor cannot be used on
            // this cursor.
            cursor = mDatabase.query(
                    "filters_table",
                    new String[]{COLUMN_NUMBER},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String number = cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER));
                    listNumbers.add(number);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            try {
                // The close has its own try so that a failure there is only logged and the list
                // already built is still returned.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e){
                Logger.e(e.getMessage());
            }
        }
        return listNumbers;
    }

    /**
     * Like readAllNumbers but limited to rows whose res0 equals black, bound as a query argument.
     */
    public List<String> readAllNumbersBlack() {
        List<String> listNumbers = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = mDatabase.query(
                    "filters_table",
                    new String[]{COLUMN_NUMBER},
                    COLUMN_RES0 + " = ?",
                    new String[] {"black"},
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String number = cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER));
                    listNumbers.add(number);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e){
                Logger.e(e.getMessage());
            }
        }
        return listNumbers;
    }

    /**
     * Returns black-list rows as Filters, with the filter value written into the SQL text; no
     * match gives an empty list.
     */
    public List<Filters> readBlack() {
        List<Filters> items = new ArrayList<>();

        String QUERY = "SELECT * FROM filters_table WHERE "+ COLUMN_RES0+" = 'black'";
        Cursor cursor = mDatabase.rawQuery(QUERY, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Filters item = generateObjectFromCursor(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Returns white-list rows, mapped to Exceptions rather than Filters.
     */
    public List<Exceptions> readWhite() {
        List<Exceptions> items = new ArrayList<>();

        String QUERY = "SELECT * FROM filters_table WHERE "+ COLUMN_RES0+" = 'white'";
        Cursor cursor = mDatabase.rawQuery(QUERY, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Exceptions item = generateObjectFromCursorExceptions(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }


    /**
     * Looks up one entry by _id and returns null when no row matches or any step throws, for
     * example when parseInt fails on the _id text.
     */
    public Filters readFilters(long record) {
        Filters records = null;

        Cursor cursor = null;
        try {
            cursor = mDatabase.query("filters_table", getAllColumns(), COLUMN_ID + "=?", new String[]{String.valueOf(record)}, null, null, null, null);
            if (cursor != null) {
                // moveToLast takes the last row if the id matched more than one.
                if (cursor.moveToLast()) {
                    records = new Filters(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ID))),
                            cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                            cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER)),
                            cursor.getString(cursor.getColumnIndex(COLUMN_RES0))
                    );
                }
            }
        } catch (Exception e) {
            Logger.e("" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return records;
    }

    /**
     * Rewrites name, number and list type of the row with the item's _id and blanks res1 to res3;
     * true means at least one row changed.
     */
    public boolean update(Filters item) {
        if (item == null) {
            return false;
        }
        long result = mDatabase.update("filters_table", generateContentValuesFromObject(item), "_id = " + item.getId(), null);
        return result != 0;
    }

}
