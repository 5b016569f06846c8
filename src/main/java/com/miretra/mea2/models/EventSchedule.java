/*
 * Declares one scheduled slot of an event: its start, end, full-day flag, time zone and place id.
 */
package com.miretra.mea2.models;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface EventSchedule {
	
	DateTime getStart();

	DateTime getEnd();

	boolean isFullDay();

	void setDefaultTimeZone(final DateTimeZone defaultTimeZone);

	DateTime getStartForTimezone();
	
	DateTime getEndForTimezone();
	
	DateTimeZone getTimeZone();

	long getPlaceId();
}
