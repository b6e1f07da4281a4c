package ru.zenvotia.callrecorder.databases;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.models.Filters;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;

public class RecordsDataSource {

    // Table fields
    private static final String COLUMN_CRYPT = "crypt";
    private static final String COLUMN_C_NAME = "c_name";
    private static final String COLUMN_C_NUMBER = "c_number";
    private static final String COLUMN_DATETIME = "datetime";
    private static final String COLUMN_DIRECTION = "direction";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_FILEPATH = "filepath";
    private static final String COLUMN_FILESIZE = "fileSize";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_RES0 = "res0";
    private static final String COLUMN_RES1 = "res1";
    private static final String COLUMN_RES2 = "res2";
    private static final String COLUMN_RES3 = "res3";
    private Context mContext;
    private SQLiteDatabase mDatabase;

    /**
     * Constructor for records data source
     *
     * @param context  Context used to send change broadcasts
     * @param database Database holding the records table
     */
    RecordsDataSource(Context context, SQLiteDatabase database) {
        // The context is kept for sending the change broadcast, and the database is used for every
        // query. Neither is opened or closed by this class.
        mContext = context;
        mDatabase = database;
    }

    /**
     * Generates object ready to add to database from Records object
     *
     * @param records Records item used to generate object to be input in database
     * @return Content values object made from the record and ready to be inserted
     * to database
     */
    private ContentValues generateContentValuesFromObject(Records records) {

        // A null record yields null values. The public callers check for null first, so this case
        // is not reached through them.
        if (records == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, records.getName());
        values.put(COLUMN_FILEPATH, records.getFilepath());
        values.put(COLUMN_C_NUMBER, records.getContactNumber());
        values.put(COLUMN_C_NAME, records.getContactName());
        values.put(COLUMN_DATETIME, records.getDatetime());
        values.put(COLUMN_DURATION, records.getDuration());
        values.put(COLUMN_DIRECTION, records.getDirection());
        values.put(COLUMN_NOTE, records.getNote());
        values.put(COLUMN_FILESIZE, records.getFilesize());
        values.put(COLUMN_CRYPT, records.getCrypt());
        // The reserved columns, including the upload flag res0, are written as "" on every insert
        // and on every full update(). A full update therefore clears a pending upload mark.
        values.put(COLUMN_RES0, "");
        values.put(COLUMN_RES1, "");
        values.put(COLUMN_RES2, "");
        values.put(COLUMN_RES3, "");

        return values;
    }

    /**
     * Generates content values holding only the duration of a Records object
     *
     * @param records Records item used to generate object to be input in database
     * @return Content values object with the duration
     */
    private ContentValues generateContentValuesFromObjectDuration(Records records) {

        if (records == null) {
            return null;
        }

        ContentValues values = new ContentValues();

        // Holds a single column, so an update with these values leaves the rest of the row
        // unchanged. The same applies to the name, note and upload-flag variants.
        values.put(COLUMN_DURATION, records.getDuration());

        return values;
    }

    /**
     * Generates content values holding only the contact name of a Records object
     *
     * @param records Records item used to generate object to be input in database
     * @return Content values object with the contact name
     */
    private ContentValues generateContentValuesFromObjectName(Records records) {

        if (records == null) {
            return null;
        }

        ContentValues values = new ContentValues();

        values.put(COLUMN_C_NAME, records.getContactName());

        return values;
    }

    /**
     * Generates content values holding only the note of a Records object
     *
     * @param records Records item used to generate object to be input in database
     * @return Content values object with the note
     */
    private ContentValues generateContentValuesFromObjectNote(Records records) {

        if (records == null) {
            return null;
        }

        ContentValues values = new ContentValues();

        values.put(COLUMN_NOTE, records.getNote());

        return values;
    }

    /**
     * Generates content values holding only the upload flag (res0) of a Records object
     *
     * @param records Records item used to generate object to be input in database
     * @return Content values object with the upload flag
     */
    private ContentValues generateContentValuesFromObjectUploadtask(Records records) {

        if (records == null) {
            return null;
        }

        ContentValues values = new ContentValues();

        // Only res0 is written, so this is the one path that can set the upload mark read by
        // getAwaitingUpload().
        values.put(COLUMN_RES0, records.getUploadFlag());

        return values;
    }

    /**
     * Generates Records from the current row of a cursor
     *
     * @param cursor Cursor object on database file
     * @return record generated from cursor
     */
    private Records generateObjectFromCursor(Cursor cursor) {

        if (cursor == null) {
            return null;
        }

        // Reads the row at the cursor's current position without moving it, so the caller
        // positions and advances the cursor. The cursor must include every column looked up here,
        // because each value is found by column name; the column set from getAllColumns satisfies
        // this. res0 to res3 are left unset.
        Records records = new Records();
        records.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        records.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        records.setFilepath(cursor.getString(cursor.getColumnIndex(COLUMN_FILEPATH)));
        records.setContactNumber(cursor.getString(cursor.getColumnIndex(COLUMN_C_NUMBER)));
        records.setContactName(cursor.getString(cursor.getColumnIndex(COLUMN_C_NAME)));
        records.setDatetime(cursor.getString(cursor.getColumnIndex(COLUMN_DATETIME)));
        records.setDuration(cursor.getString(cursor.getColumnIndex(COLUMN_DURATION)));
        records.setDirection(cursor.getString(cursor.getColumnIndex(COLUMN_DIRECTION)));
        records.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
        records.setFilesize(cursor.getString(cursor.getColumnIndex(COLUMN_FILESIZE)));
        records.setCrypt(cursor.getString(cursor.getColumnIndex(COLUMN_CRYPT)));

        return records;
    }

    /**
     * Gives us Columns' names
     *
     * @return Array of Strings containing columns
     */
    private String[] getAllColumns() {
        // Values are read by column name, not by position, so the order here does not matter.
        // Every name read in generateObjectFromCursor and readRecord must appear here.
        String[] columns = {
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
                COLUMN_RES3
        };
        return columns;
    }

    /**
     * Инициируем обновление списка записей
     */
    private void refreshList() {
        // Failures to send are logged and swallowed, so they never change the result of the
        // calling method.
        try {
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_DATABASE_RECORDS_CHANGED);
            mContext.sendBroadcast(intent);
            Logger.d("SWE_D " + "sendbroadcast");
        } catch (Exception e) {
            Logger.e("SWE_D " + e.getMessage());
        }
    }

    /**
     * Deletes record from database
     *
     * @param records Records object to be removed from database
     * @return True when a row was deleted, false otherwise
     */
    public boolean delete(Records records) {

        if (records == null) {
            return false;
        }

        // The id is concatenated into the WHERE clause instead of being bound. The result is true
        // when at least one row was removed.
        int i = mDatabase.delete("records",
                COLUMN_ID + " = " + records.getId(), null);

        return i != 0;
    }

    /**
     * Удаляем записи старше X суток из базы данных
     *
     * @param days - количество суток, после которых записи из базы данных удаляются. "" - не удалять.
     */
    public void deleteRecordsAfterXDays(String days) {

        try {
            Logger.d("SDF_ days=" + days);

            // The datetime column holds epoch milliseconds, so it is divided by 1000 before
            // 'unixepoch' and compared by local calendar date. With days "30" the modifier is "-30
            // day", and every row whose local date is 30 or more days before today is removed.
            String searchQuery = "DELETE FROM records" +
                    " WHERE date(" + COLUMN_DATETIME + "/1000,'unixepoch','localtime') <= date('now',?)";

            // The day count is passed as a bound argument that becomes the date() modifier. Errors
            // are only logged, and no change broadcast is sent from here.
            mDatabase.execSQL(searchQuery, new Object[]{"-" + days + " day"});

        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Insert new record to database
     *
     * @param records Records object used to generate object to insert in
     *                database
     * @return True if record successfully inserted to database, false if
     * something goes wrong
     */
    public boolean insert(Records records) {

        // This starts at -1, which is also what SQLiteDatabase.insert returns on failure. A null
        // record, a failed insert or a thrown exception therefore all yield false.
        long insertId = -1;

        try {
            Logger.d("SWE_ insert");
            if (records == null) {
                return false;
            }

            ContentValues values = generateContentValuesFromObject(records);
            insertId = mDatabase.insert("records", null, values);

            // This is reached whenever insert returns without throwing, even when it returned -1.
            // Of the write methods, only insert sends the change broadcast.
            refreshList();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        return insertId != -1;
    }

    /**
     * Read all Records saved in database
     *
     * @return Records objects list read from database or Empty list when no any
     * item in database
     */
    public List<Records> read() {

        List<Records> recordsList = new ArrayList<>();

        Cursor cursor = null;
        try {
            // No order is requested, so rows come back in whatever order SQLite returns them.
            cursor = mDatabase.query("records",
                    getAllColumns(), null, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Records records = generateObjectFromCursor(cursor);
                        recordsList.add(records);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return recordsList;
    }

    /**
     * Read records of the given contact number, or all records when it is empty
     *
     * @param number Contact number
     * @return Records ordered by date
     */
    public List<Records> read(String number) {
        List<Records> recordsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A whitespace-only number is treated like an empty one and returns every record. Any
            // other value is compared to c_number as given, without trimming.
            if (number == null || number.trim().equalsIgnoreCase("")) {
                cursor = mDatabase.query("records",
                        getAllColumns(), null, null, null, null, COLUMN_DATETIME + " ASC");
            } else {
                cursor = mDatabase.query("records",
                        getAllColumns(), COLUMN_C_NUMBER + " = ?", new String[]{number}, null, null, COLUMN_DATETIME + " ASC");
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Records records = generateObjectFromCursor(cursor);
                        recordsList.add(records);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return recordsList;
    }

    /**
     * Read all records ordered by date; the parameters are not used
     *
     * @return Records ordered by date
     */
    public List<Records> read(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        List<Records> recordsList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = mDatabase.query("records",
                    getAllColumns(), null, null, null, null, COLUMN_DATETIME + " ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Records records = generateObjectFromCursor(cursor);
                        recordsList.add(records);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return recordsList;
    }

    /**
     * Read filter with given id
     *
     * @param id Id of filter
     * @return Always null
     */
    public Filters readFilters(long id) {
        return null;
    }

    /**
     * Read incoming records of the given contact number, or all incoming records when it is empty
     *
     * @param number Contact number
     * @return Incoming records ordered by date
     */
    public List<Records> readIn(String number) {
        // The query runs before the try block, so an error thrown by it reaches the caller instead
        // of being logged. Only the row reading and the close are guarded.
        Cursor cursor;
        // A null, empty or whitespace-only number selects all rows with direction "in". Otherwise
        // the untrimmed number must match c_number exactly.
        if (number == null || number.trim().equalsIgnoreCase("")) {
            cursor = mDatabase.query("records",
                    getAllColumns(), COLUMN_DIRECTION + " =?",
                    new String[]{"in"}, null, null, COLUMN_DATETIME + " ASC");
        } else {
            cursor = mDatabase.query("records",
                    getAllColumns(), COLUMN_C_NUMBER + " =? AND " + COLUMN_DIRECTION + " =?",
                    new String[]{number, "in"}, null, null, COLUMN_DATETIME + " ASC");
        }

        List<Records> recordsList = new ArrayList<>();
        try {
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Records records = generateObjectFromCursor(cursor);
                        recordsList.add(records);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return recordsList;
    }

    /**
     * Read outgoing records of the given contact number, or all outgoing records when it is empty
     *
     * @param number Contact number
     * @return Outgoing records ordered by date
     */
    public List<Records> readOut(String number) {
        // The query runs before the try block, so an error thrown by it reaches the caller instead
        // of being logged.
        Cursor cursor;
        // A null, empty or whitespace-only number selects all rows with direction "out". Otherwise
        // the untrimmed number must match c_number exactly.
        if (number == null || number.trim().equalsIgnoreCase("")) {
            cursor = mDatabase.query("records",
                    getAllColumns(), COLUMN_DIRECTION + " =?",
                    new String[]{"out"}, null, null, COLUMN_DATETIME + " ASC");
        } else {
            cursor = mDatabase.query("records",
                    getAllColumns(), COLUMN_C_NUMBER + " =? AND " + COLUMN_DIRECTION + " =?",
                    new String[]{number, "out"}, null, null, COLUMN_DATETIME + " ASC");
        }
        List<Records> recordsList = new ArrayList<>();
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Records records = generateObjectFromCursor(cursor);
                        recordsList.add(records);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return recordsList;
    }

    /**
     * Read record with given id
     *
     * @param id Id of record
     * @return Record object of given id
     */
    public Records readRecord(long id) {
        Cursor cursor = null;
        Records records = null;
        try {
            cursor = mDatabase.query("records",
                    getAllColumns(), COLUMN_ID + " =?",
                    new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor != null) {
                // If several rows matched, the last one is used. The result stays null when no row
                // exists or when reading fails.
                if (cursor.moveToLast()) {
                    // This constructor also fills res0 to res3, unlike generateObjectFromCursor,
                    // so only records from this method carry the reserved fields. The _id is
                    // parsed from its string form, and a parse failure is caught and gives null.
                    records = new Records(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ID))),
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
                            cursor.getString(cursor.getColumnIndex(COLUMN_RES3))
                    );
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return records;
    }

    /**
     * Полученение пути к файлу
     *
     * @param id Идентификатор записи
     * @return Полный путь к файлу записи
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public String getRecordPath(long id) {
        Cursor cursor = null;
        String recordPath = null;
        try {
            cursor = mDatabase.query("records",
                    new String[]{COLUMN_FILEPATH}, COLUMN_ID + " =?",
                    new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor != null) {

                if (cursor.moveToLast()) {
                    // The path stays null when no row has this id or when the query fails.
                    recordPath = cursor.getString(cursor.getColumnIndex(COLUMN_FILEPATH));
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return recordPath;
    }

    /**
     * Read all names from records as strings.
     *
     * @return Names list read from database or Empty list when no any
     * item in database
     */
    public List<String> readAllNames() {

        List<String> nameList = new ArrayList<>();

        Cursor cursor = null;
        try {

            cursor = mDatabase.query("records",
                    new String[]{COLUMN_NAME}, null, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // This reads only the name column, so nameList has one entry per row,
                        // including duplicate and null names.
                        nameList.add(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            // Closing is wrapped in its own try, so a failure while closing is logged and the
            // collected names are still returned.
            try {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
        return nameList;
    }

    /**
     * Полученение списка путей к файлам которые надо загрузить
     *
     * @return Список полных путей к файлам
     */
    public ArrayList<String> getAwaitingUpload() {
        ArrayList<String> recordPath = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A row counts as awaiting upload only when res0 is exactly the string "1". Rows
            // sharing a file path each add their own entry, so the list can hold duplicates.
            cursor = mDatabase.query("records",
                    new String[]{COLUMN_FILEPATH, COLUMN_RES0}, COLUMN_RES0 + " =?",
                    new String[]{"1"}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String filepath = cursor.getString(cursor.getColumnIndex(COLUMN_FILEPATH));
                        recordPath.add(filepath);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return recordPath;
    }

    /**
     * Updates all fields of a record
     *
     * @param records Records object to be updated
     * @return True if record updated, false if something goes wrong
     */
    public boolean update(Records records) {
        if (records == null) {
            return false;
        }

        // Every column, including res0 to res3, is rewritten from the record. The result is true
        // when at least one row with this id changed.
        int i = mDatabase.update("records",
                generateContentValuesFromObject(records),
                COLUMN_ID + " = " + records.getId(), null);
        return i != 0;
    }

    /**
     * Информация о продолжительности разговора
     *
     * @param records Records object to be updated
     * @return True if record updated, false if something goes wrong
     */
    public boolean updateDuration(Records records) {
        if (records == null) {
            return false;
        }

        // Only the duration column is written, so the other fields of the row stay as they are.
        int i = mDatabase.update("records",
                generateContentValuesFromObjectDuration(records),
                COLUMN_ID + " = " + records.getId(), null);
        return i != 0;
    }

    /**
     * Contact name change
     *
     * @param records Records object to be updated
     * @return True if record updated, false if something goes wrong
     */
    public boolean updateName(Records records) {
        if (records == null) {
            return false;
        }

        // Only c_name is written, so the other fields of the row stay as they are.
        int i = mDatabase.update("records",
                generateContentValuesFromObjectName(records),
                COLUMN_ID + " = " + records.getId(), null);
        return i != 0;
    }

    /**
     * Note change
     *
     * @param records Records object to be updated
     * @return True if record updated, false if something goes wrong
     */
    public boolean updateNote(Records records) {
        if (records == null) {
            return false;
        }

        // Only the note column is written, so the other fields of the row stay as they are.
        int i = mDatabase.update("records",
                generateContentValuesFromObjectNote(records),
                COLUMN_ID + " = " + records.getId(), null);
        return i != 0;
    }

    /**
     * Upload flag change for the record with the same file path
     *
     * @param records Records object to be updated
     * @return True if record updated, false if something goes wrong
     */
    public boolean updateUploadtask(Records records) {
        if (records == null) {
            return false;
        }

        // This matches rows by file path, not by id, so every row with that path is updated. A
        // null path becomes the string "null" through String.valueOf.
        int i = mDatabase.update("records",
                generateContentValuesFromObjectUploadtask(records),
                COLUMN_FILEPATH + " = ?", new String[]{String.valueOf(records.getFilepath())});
        return i != 0;
    }
}
