/*
 * Holds a date-filter kind with start and end bounds, both 0 until set; the no-argument
 * constructor leaves type null.
 */
package com.quataza.app.utils;

public class DateFilterObject {
    public DateType type;
    public long endDate = 0;
    public long startDate = 0;

    public enum DateType {
        YESTERDAY, LASTWEEK, LASTMONTH, DateType, PASTRANGE
    }


    public DateFilterObject() {

    }

    public DateFilterObject(DateType dateType) {
        this.type = dateType;
    }
}
