package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GsonEventSchedule implements EventSchedule {

  /**
   * Transient, so Gson neither reads nor writes it; it is set only through setDefaultTimeZone.
   */
  private transient DateTimeZone defaultTimeZone;

  @SerializedName("start")
  private Date start;

  @SerializedName("end")
  private Date end;

  @SerializedName("fullDay")
  private int fullDay;

  @SerializedName("timeZone")
  private String timeZone; // Note the event IS timezone-specific
  private transient DateTimeZone eventTimeZone;

  @SerializedName("placeId")
  private long placeId;

  /**
   * JodaTime-based object of {@link #start}, lazily created for the convenience of {@link #getStart}
   */
  private transient DateTime jodaStart;

  /**
   * JodaTime-based object of {@link #end}, lazily created for the convenience of {@link #getEnd}
   */
  private transient DateTime jodaEnd;

  @Override
  public void setDefaultTimeZone(DateTimeZone timeZone) {
    defaultTimeZone = timeZone;
    eventTimeZone = null; // reset the cached time zone so it is resolved again
  }

  @Override
  public long getPlaceId() {
    return placeId;
  }

  @Override
  public boolean isFullDay() {
    // Only exactly 1 counts as a full day; 0 and any other number do not.
    return fullDay == 1;
  }

  @Override
  public DateTime getStart() {
    if (start == null) {
      return null;
    }
    // Cached on first use, so this assumes start does not change after deserialisation.
    if (jodaStart == null) {
      jodaStart = new DateTime(start);
    }
    return jodaStart;
  }

  @Override
  public DateTime getStartForTimezone() {
    DateTime utcStart = getStart();
    // Same instant as getStart, shown in the event's zone; a new object is built on each call.
    return utcStart == null ? null : new DateTime(utcStart, getTimeZone());
  }

  @Override
  public DateTime getEnd() {
    if (end == null) {
      return null;
    }
    if (jodaEnd == null) {
      jodaEnd = new DateTime(end);
    }
    return jodaEnd;
  }

  @Override
  public DateTime getEndForTimezone() {
    DateTime utcEnd = getEnd();
    return utcEnd == null ? null : new DateTime(utcEnd, getTimeZone());
  }

  /**
   * @return either the time zone we're configured for from the json, or use the default (app's time zone)
   */
  @Override
  public DateTimeZone getTimeZone() {
    // Resolution order is the JSON id, then the default set by setDefaultTimeZone, then Joda's
    // default zone. An unknown id makes forID throw IllegalArgumentException. The result stays
    // cached until setDefaultTimeZone clears it.
    if (eventTimeZone == null) {
      if (timeZone != null) {
        eventTimeZone = DateTimeZone.forID(timeZone);
      } else if (defaultTimeZone != null) {
        eventTimeZone = defaultTimeZone;
      } else {
        eventTimeZone = DateTimeZone.forID(null); // Returns default time zone
      }
    }
    return eventTimeZone;
  }
}
