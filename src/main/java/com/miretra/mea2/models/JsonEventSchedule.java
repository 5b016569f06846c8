package com.miretra.mea2.models;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class JsonEventSchedule extends AbstractJsonObject implements EventSchedule {
    private static final String PLACE_ID = "placeId";
    private static final String FULL_DAY = "fullDay";
    private static final String END = "end";
    private static final String START = "start";
    private static final String TIME_ZONE = "timeZone";

    private DateTime start;
    private DateTime end;

    private transient DateTimeZone defaultTimeZone;
    private transient DateTimeZone eventTimeZone;

    protected JsonEventSchedule(JSONObject json, AppData appData) {
        super(json, appData);
    }

    /**
     * Set the default time zone for this eventSchedule
     */
    @Override
    public void  setDefaultTimeZone(DateTimeZone timezone) {
        defaultTimeZone = timezone;
        // Clearing the resolved zone makes the next getTimeZone() resolve again using the new
        // default.
        eventTimeZone = null;
    }

    @Override
    public long getPlaceId() {
        return getLong(PLACE_ID);
    }

    @Override
    public boolean isFullDay() {
        return getBoolean(FULL_DAY);
    }

    @Override
    public DateTime getStart(){
        // The start is cached after the first non-null read. This DateTime is in the device's
        // default zone; getStartForTimezone re-expresses it in the event's zone.
        if (start == null) {
            Date startDate = getDatetime(START);
            start = startDate == null ? null : new DateTime(startDate);
        }

        return start;
    }


    /**
     * Return the start date and time for this EventSchedule in the Event specified time zone.  If no specific
     * time zone is set for the event then the default time zone will be used.
     */
    @Override
    public DateTime getStartForTimezone() {
        DateTime date = getStart();

        // This is the same instant shown in the event's zone. For example, 18:00 UTC becomes 14:00
        // in a zone at UTC-4.
        return date == null ? null : new DateTime(date, getTimeZone());
    }

    @Override
    public DateTime getEnd(){
        // The end is cached the same way as the start, in the device's default zone.
        if (end == null) {
            Date endDate = getDatetime(END);
            end = endDate == null ? null : new DateTime(endDate);
        }

        return end;
    }

    /**
     * Return the end date and time for this EventSchedule in the Event specified time zone.  If no specific
     * time zone is set for the event then the default time zone will be used.
     */
    @Override
    public DateTime getEndForTimezone() {

        DateTime date = getEnd();

        return date == null ? null : new DateTime(date, getTimeZone());
    }

    /**
     * Return the time zone for this Eventschedule.  If the Eventschedule does not specify a
     * time zone the default timezone will be returned.
     */
    @Override
    public DateTimeZone getTimeZone() {

        // The zone is resolved once and kept until setDefaultTimeZone clears it. The schedule's
        // own zone wins over the default, which wins over the device zone.
        if(eventTimeZone == null){
            // See if there is a time zone specified for the event schedule
            String timeZone = getString(TIME_ZONE, null);
            // An id that Joda does not recognise makes forID throw IllegalArgumentException, which
            // reaches the caller.
            if(timeZone != null){
                // Get the time zone for the event specific schedule
                eventTimeZone = DateTimeZone.forID(timeZone);
            }else if(defaultTimeZone != null) {
                // Use the default timezone specified for the event if no time zone is set on the
                // EventSchedule
                eventTimeZone = defaultTimeZone;
            }else{
                // If no default timezone is supplied then just use the default time zone for the device
                eventTimeZone = DateTimeZone.forID(null);
            }
        }

        return eventTimeZone;
    }

}
