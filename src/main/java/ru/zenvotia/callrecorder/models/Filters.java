package ru.zenvotia.callrecorder.models;

/**
 * One row of filters_table. res0 tells the list: "black" for the filter list, "white" for the
 * exception list.
 */
public class Filters {

    private long id;
    private String name;
    private String number;
    private String res0;

    public Filters() {
    }

    public Filters(long id) {
        this.id = id;
    }

    public Filters(long id, String name, String number, String res0) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.res0 = res0;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRes0() {
        return res0;
    }

    public void setRes0(String res0) {
        this.res0 = res0;
    }
}
