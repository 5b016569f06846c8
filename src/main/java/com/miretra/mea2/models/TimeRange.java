/*
 * Pairs a start and end date, fixed at construction; neither null nor their order is checked.
 */
package com.miretra.mea2.models;

import java.util.Date;

public class TimeRange {

    private final Date start;
    private final Date end;

    public TimeRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
