package ru.zenvotia.callrecorder.models;

import java.util.Date;

/**
 * The call being recorded, shared by RecordUtility (number, direction, date, crypt),
 * RecordVoiceManager (record name, datetime) and AudioRecorder (file path). release() empties it
 * between calls; the same object stays in use.
 */
public class CurrentRecord {

    private static CurrentRecord sInstance;

    // Volatile: the MP3 path sets the file path from its own thread.
    private volatile String number;
    private volatile String direction;
    private volatile Date date;
    private volatile boolean crypt;
    private volatile String recordName;
    private volatile String dateTime;
    private volatile String filepath;

    private CurrentRecord() {
    }

    public static synchronized CurrentRecord getInstance() {
        if (sInstance == null) {
            sInstance = new CurrentRecord();
        }
        return sInstance;
    }

    public void release() {
        number = null;
        direction = null;
        date = null;
        crypt = false;
        recordName = null;
        dateTime = null;
        filepath = null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * "in" or "out".
     */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean getCrypt() {
        return crypt;
    }

    public void setCrypt(boolean crypt) {
        this.crypt = crypt;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    /**
     * Epoch milliseconds as text.
     */
    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
