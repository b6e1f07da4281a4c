package ru.zenvotia.callrecorder.models;

/**
 * One row of filters_table. listType, stored in res0, tells the list: "black" for the filter
 * list, "white" for the exception list.
 */
public class Filters {

    private long id;
    private String name;
    private String number;
    private String listType;

    public Filters() {
    }

    public Filters(long id) {
        this.id = id;
    }

    public Filters(long id, String name, String number, String listType) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.listType = listType;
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

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }
}
