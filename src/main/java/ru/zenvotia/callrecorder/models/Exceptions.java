package ru.zenvotia.callrecorder.models;

/**
 * A "white" row of filters_table: a number whose calls are not recorded. It has the same columns
 * as a Filters row.
 */
public class Exceptions extends Filters {

    public Exceptions() {
    }

    public Exceptions(long id) {
        super(id);
    }
}
