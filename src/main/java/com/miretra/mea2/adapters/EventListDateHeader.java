/*
 * Builds a day-level section header for events: the year, month and day of the given time are
 * rebuilt as midnight in the JVM's default zone, and that value serves as both the sort value and
 * the grouping key.
 */
package com.miretra.mea2.adapters;

import com.miretra.mea2.models.Event;

import org.joda.time.DateTime;

public class EventListDateHeader extends HeaderData<Event> {
    private final DateTime startDate;
    
    public EventListDateHeader(DateTime date) {
		this.startDate = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0);
	}

    public DateTime getSortingValue() {
        return startDate;
    }
    
    public DateTime getStartDate() {
    	return startDate;
    }

    @Override
	Object getGroupingKey() {
		return startDate;
	}

    @Override
	public int hashCode() {
    	return startDate.hashCode();
    }
}
