package ru.zenvotia.callrecorder.models;

/**
 * One row of the records table (callrecorder.db) or of records_fav (callrecorder_fav.db). Every
 * column but _id is text: datetime is epoch milliseconds, fileSize is bytes, direction is "in" or
 * "out", crypt is "e" or "d", and uploadFlag (res0) is "1" while the file awaits upload.
 */
public class Records {

    private long id;
    private String name;
    private String filepath;
    private String contactNumber;
    private String contactName;
    private String datetime;
    private String duration;
    private String direction;
    private String note;
    private String filesize;
    private String crypt;
    private String uploadFlag;
    private String res1;
    private String res2;
    private String res3;

    public Records() {
    }

    /**
     * Only the id is set, which is enough for the deletes, as they match on _id.
     */
    public Records(long id) {
        this.id = id;
    }

    /**
     * Sets one field beside the id: "note" sets the note and "cname" the contact name, as the
     * single-column updates (updateNote, updateName) read them.
     */
    public Records(long id, String value, String field) {
        this.id = id;
        if ("note".equalsIgnoreCase(field)) {
            this.note = value;
        } else if ("cname".equalsIgnoreCase(field)) {
            this.contactName = value;
        }
    }

    public Records(long id, String name, String filepath, String contactNumber, String contactName,
                   String datetime, String duration, String direction, String note, String filesize,
                   String crypt, String uploadFlag, String res1, String res2, String res3) {
        this.id = id;
        this.name = name;
        this.filepath = filepath;
        this.contactNumber = contactNumber;
        this.contactName = contactName;
        this.datetime = datetime;
        this.duration = duration;
        this.direction = direction;
        this.note = note;
        this.filesize = filesize;
        this.crypt = crypt;
        this.uploadFlag = uploadFlag;
        this.res1 = res1;
        this.res2 = res2;
        this.res3 = res3;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Never null: a missing note reads as "", since the lists trim it.
     */
    public String getNote() {
        return note == null ? "" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getCrypt() {
        return crypt;
    }

    public void setCrypt(String crypt) {
        this.crypt = crypt;
    }

    public String getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(String uploadFlag) {
        this.uploadFlag = uploadFlag;
    }
}
