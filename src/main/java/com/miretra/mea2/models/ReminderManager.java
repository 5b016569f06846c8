package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Calendar provider column names and URIs depend on the platform level, so they are chosen once in
 * the static block before any query runs.
 */
@SuppressLint("UseValueOf")
public class ReminderManager {
	public final static long INVALID_CALENDAR_ID = -1;
	public final static long INVALID_EVENT_ID = -1;
	public final static long INVALID_REMINDER_ID = -1;

	/** Calendar SDK compatibility **/
	private static int sdkVersion = 9;

	private static final Uri remindersUri;
	private static final Uri eventsUri;
	private static final Uri calendarsUri;

	static {
		// If reading the platform level throws, level 9 is assumed, which selects the older column
		// names and the "com.android.calendar" authority.
		try {
			sdkVersion = Build.VERSION.SDK_INT;
		} catch (Exception e) {
			sdkVersion = 9;
		}
		// From level 14 the provider uses these column names. The fields are rewritten here, so
		// they must stay non-final and be read only after this class has loaded.
		if(sdkVersion >= 14){
			CalendarColumns.DISPLAYNAME = "calendar_displayName";
			CalendarColumns.SELECTION = "visible";
		}

		String authority;
		if (sdkVersion >= 8) {
			authority = "com.android.calendar";
		} else {
			authority = "calendar";
		}

		remindersUri = Uri.parse(String.format("content://%s/reminders", authority));
		eventsUri = Uri.parse(String.format("content://%s/events", authority));
		calendarsUri = Uri.parse(String.format("content://%s/calendars", authority));
	}

	/** Calendar columns names **/
	public static class CalendarColumns {
		public static final String ID = "_id";
		public static final String TITLE ="title";
		public static final String NAME = "name";
		public static String DISPLAYNAME = "displayName";
		public static String SELECTION = "selected";
	}

	/** Event columns names **/
	public static class EventColumns {
		public static final String ID = "_id";
		public static final String TITLE = "title";
		public static final String DESC = "description";
		public static final String START = "dtstart";
		/** End is not mandatory **/
		public static final String END = "dtend";
		public static final String ALLDAY = "allDay";
		public static final String CALENDAR_ID = "calendar_id";
		public static final String LOCATION = "eventLocation";
		// ANDROID >= ICE
		public static final String EVENT_TIMEZONE = "eventTimezone";
		// ANDROID < ICE
		public static final String VIS = "visibility";
		public static final String TRANS = "transparency";
		public static final String STATUS = "eventStatus";
		public static final String HAS_ALARM = "hasAlarm";
	}

	/** Reminder columns names **/
	public static class ReminderColumns {
		public static final String ID = "_id";
		public static final String EVENT_ID = "event_id";
		public static final String METHOD = "method";
		public static final String TIME = "minutes";
	}

	/** Calendar goodies **/
	public static class Calendars extends HashMap<Long, String> {
		private static final long serialVersionUID = 1L;
		public Calendars() {
		}

		/**
		 * Throws NoSuchElementException on an empty map, so callers check size() first.
		 */
		public Map.Entry<Long, String> getFirstEntry() {
			return entrySet().iterator().next();
		}

		public Long[] getIds() {
			List<Long> ids = new ArrayList<Long>(size());

			Iterator<Entry<Long, String>> entries = entrySet().iterator();

			while (entries.hasNext()) {
				Entry<Long, String> entry = entries.next();
				ids.add(entry.getKey());
			}

			return ids.toArray(new Long[size()]);
		}

		public CharSequence[] getNames() {
			List<String> names = new ArrayList<String>(size());

			Iterator<Entry<Long, String>> entries = entrySet().iterator();

			while (entries.hasNext()) {
				Entry<Long, String> entry = entries.next();
				names.add(entry.getValue());
			}

			return names.toArray(new String[size()]);
		}

	}

	/**
	 * Callback interface for when a calendar is selected.
	 */
	public interface CalendarSelectionCallback {
		void onCalendarSelected(long calendarId, String calendarDisplayName);
		void onSelectionCanceled();
		void onNoCalendars();
	}

	private final long calendarId;
	public Context context = null;

	/** Constructor **/
	public ReminderManager(Context ctx, long calendarId) {
		this.context = ctx;
		this.calendarId = calendarId;
	}

	/**
	 * Create an event
	 * @param event The event
	 * @param reminderValueMinutes If not 0, add a reminder this many minutes before the start time.
	 * @return The event identifier
	 */
	public long insertEventWithReminder(Event event, long reminderValueMinutes) {
		// A reminder is added only after the event row exists, because the reminder row refers to
		// the new event id.
		long eventId = insertEvent(event);

		if (eventId == INVALID_EVENT_ID) {
			return INVALID_EVENT_ID;
		}
		// A value of 0 means no reminder. Method 1 is stored together with the lead time in
		// minutes.
		if (reminderValueMinutes != 0) {
			ContentValues values = new ContentValues();
			values.put(ReminderColumns.EVENT_ID, eventId);
			values.put(ReminderColumns.METHOD, 1);
			values.put(ReminderColumns.TIME, reminderValueMinutes);

			// Insert the reminder
			ContentResolver cr = context.getContentResolver();
			cr.insert(remindersUri, values).getLastPathSegment();
		}
		return eventId;
	}

	private long insertEvent(Event event) {
		// Build event
		ContentValues calendarEvent = buildCalendarValues(event);

		// Insert and get ID
		ContentResolver cr = context.getContentResolver();
		// The new id is the last path segment of the returned URI, so ".../events/42" gives 42.
		String insertedUriId = cr.insert(eventsUri, calendarEvent).getLastPathSegment();

		return Long.parseLong(insertedUriId);
	}

	/**
	 * Update the given event
	 * @param event The event
	 * @param eventId The identifier of the event
	 * @return The number of affected events. Should be one.
	 */
	public int updateEvent(Event event, long eventId) {
		// Update event
		ContentValues calendarEvent = buildCalendarValues(event);
		// Every column from buildCalendarValues is rewritten, including this manager's calendar
		// id, so the event can move to that calendar.
		Uri updateUri = ContentUris.withAppendedId(eventsUri, eventId);
		ContentResolver cr = context.getContentResolver();
		int rowsAffected = cr.update(updateUri, calendarEvent, null, null);

		return rowsAffected;
	}

	/**
	 * Extract calendar values.
	 */
	private ContentValues buildCalendarValues(Event event) {
		// Build event
		ContentValues calendarEvent = new ContentValues();
		calendarEvent.put(EventColumns.CALENDAR_ID, calendarId);
		calendarEvent.put(EventColumns.TITLE, event.getTitle());
		calendarEvent.put(EventColumns.START, event.getStart().toDate().getTime());

		// With no end time the end equals the start, which gives a zero-length event.
		if(event.getEnd() == null)
			calendarEvent.put(EventColumns.END, event.getStart().toDate().getTime());
		else
			calendarEvent.put(EventColumns.END, event.getEnd().toDate().getTime());

		calendarEvent.put(EventColumns.ALLDAY, "0");

		if (event.getPlace() != null) {
			calendarEvent.put(EventColumns.LOCATION, event.getPlace().getTitle());
		}

		// ICE CREAM
		if (sdkVersion >= 14) {
			calendarEvent.put(EventColumns.EVENT_TIMEZONE, Time.getCurrentTimezone());
		} else {
			calendarEvent.put(EventColumns.VIS, "0");
			calendarEvent.put(EventColumns.TRANS, "0");
		}

		calendarEvent.put(EventColumns.STATUS, "1");
		calendarEvent.put(EventColumns.HAS_ALARM, "1");

		return calendarEvent;
	}

	/** Does it have a reminder? **/
	public boolean hasReminder(Event event) {
		return hasReminder(findEvent(event));
	}

	/** Does it have a reminder? **/
	private boolean hasReminder(long eventId) {
		// An id of -1 means no matching event was found, so no query is made.
		if (eventId == INVALID_EVENT_ID) {
			return false;
		}
		String query = ReminderColumns.EVENT_ID + "=" + eventId;
		String[] columns = {ReminderColumns.METHOD};
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(remindersUri, columns, query, null, null);

		if (cursor != null) {
			// Any reminder row for the event counts, whatever its method. The cursor is closed on
			// both paths.
			if (cursor.getCount() > 0) {
				cursor.close();
				Log.d("Calendar Event", "Contains Reminder");
				return true;
			}
			cursor.close();
		}
		Log.d("Calendar Event", "Does not contain a reminder for " + eventId);
		return false;
	}

	/**
	 * Find the calendar event corresponding to the given event and remove it.
	 * @param event The event
	 */
	public int removeEvent(Event event) {
		int rowsDeleted = 0;
		long id = findEvent(event);

		// Returns 0 when no calendar event matches.
		if (id != INVALID_EVENT_ID) {
			rowsDeleted = removeEvent(id);
		}
		return rowsDeleted;
	}

	/**
	 * Remove Event by id
	 * @param eventId The identifier of the event
	 * @return int The number of rows affected
	 */
	public int removeEvent(long eventId) {
		Uri deleteEventUri = Uri.withAppendedPath(eventsUri, String.valueOf(eventId));
		ContentResolver cr = context.getContentResolver();
		int rows = cr.delete(deleteEventUri, null, null);
		return rows;
	}

	/** Get a list of the device calendars **/
	public static Calendars getAvailableCalendars(@NonNull Context context) {
		Calendars calendars = new Calendars();

		// Without WRITE_CALENDAR the result is empty, so callers treat a missing permission the
		// same as having no calendars.
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			// Fetch a list of all calendars sync'd with the device, their display names and whether the
			// user has them selected for display.
			String[] projection = new String[] {
					CalendarColumns.ID, CalendarColumns.NAME,
					CalendarColumns.DISPLAYNAME
			};
			Cursor cursor = context.getContentResolver().query(ReminderManager.calendarsUri,
					projection,
					CalendarColumns.SELECTION + "=1", // Selection criteria
					null, // Selection args
					null // Sort order
			);


			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final int calendarIdIndex = cursor.getColumnIndex(CalendarColumns.ID);
					final int calendarNameIndex = cursor.getColumnIndex(CalendarColumns.NAME);
					final int calendarDisplayNameIndex = cursor.getColumnIndex(CalendarColumns.DISPLAYNAME);

					do {
						// The internal name is preferred, and the display name is used when the
						// name is null. A repeated id overwrites the earlier entry.
						if (!cursor.isNull(calendarNameIndex)) {
							calendars.put(cursor.getLong(calendarIdIndex), cursor.getString(calendarNameIndex));
						} else {
							calendars.put(cursor.getLong(calendarIdIndex), cursor.getString(calendarDisplayNameIndex));
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}

		return calendars;
	}

	/** Find the calendar event corresponding to the given event **/
	private long findEvent(Event event) {
		// An event matches on calendar id, exact start in milliseconds and title. If the start or
		// title has changed since insert, the event is no longer found. If several rows match, the
		// first one wins.
		long eventId = INVALID_EVENT_ID;
		// Construct calendar query
		ContentResolver cr = context.getContentResolver();
		String query = EventColumns.CALENDAR_ID + "=? AND " + EventColumns.START + "=?" + " AND " + EventColumns.TITLE + "=?";
		long start = event.getStart().toDate().getTime();

		// Query
		Cursor calendarCursor = cr.query(
				ReminderManager.eventsUri,
				new String[] { EventColumns.ID },
				query ,
				new String[] { calendarId+"", start+"", event.getTitle() },
				null);

		// Have we found it?
		if (calendarCursor != null) {
			if (calendarCursor.moveToFirst()) {
				int idColumn = calendarCursor
						.getColumnIndex(ReminderManager.EventColumns.ID);
				eventId = calendarCursor.getLong(idColumn);
			}
			calendarCursor.close();
		}
		return eventId;
	}

	/** Prompts the user to select a favorite calendar. **/
	public static void askUserForCalendar(Context context, final Runnable callback) {
		final AppState appState = new AppState(context);
		new ReminderManager(context, appState.getFavoriteCalendar());

		final Calendars calendars = getAvailableCalendars(context);

		// A single calendar is saved as the favorite without a dialog, and the callback runs at
		// once.
		if (calendars.size() == 1) {
			long favoriteCalendarId = calendars.getFirstEntry().getKey();
			appState.setFavoriteCalendar(favoriteCalendarId);
			if (callback != null) {
				callback.run();
			}
		} else if (calendars.size() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getString(R.string.message_title_choose_calendar));
			// Nothing is preselected, so OK with no choice saves nothing and skips the callback.
			builder.setSingleChoiceItems(calendars.getNames(), -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// do nothing
						}
					});
			builder.setPositiveButton(context.getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// user clicked OK, so save the result
							AlertDialog alert = (AlertDialog) dialog;
							ListView lv = alert.getListView();
							int checkedItem = lv.getCheckedItemPosition();
							if (checkedItem != -1) {
								appState.setFavoriteCalendar(calendars.getIds()[checkedItem]);
								if (callback != null) {
									callback.run();
								}
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			complainAboutNoCalendars(context);
		}
	}

	/**
	 * Shows a Calendar Picker dialog.
	 *
	 * If there is only one calendar, it will callback immediately.
	 * If there are no calendars, it will call onNoCalendars immediately.
	 * If there are multiple calendars, it will display a dialog to choose.
	 *
	 * @param context - context of the app
	 * @param callback - calback called with the calendar id and calendar name the user choose
	 */
	public static void selectCalendar(Context context, boolean cancelable, final CalendarSelectionCallback callback) {
		// With zero or one calendar the callback runs synchronously, before this method returns.
		final Calendars calendars = getAvailableCalendars(context);

		if (calendars.size() < 1) {
			if(callback != null) {
				callback.onNoCalendars();
			}
		}
		else if (calendars.size() == 1) {
			if(callback != null) {
				callback.onCalendarSelected(calendars.getFirstEntry().getKey(), calendars.getFirstEntry().getValue());
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getString(R.string.message_title_choose_calendar));
			// The first calendar is preselected, so OK normally returns a choice.
			builder.setSingleChoiceItems(calendars.getNames(), 0, null);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// user clicked OK, so return the result to the callback
					AlertDialog alert = (AlertDialog) dialog;
					ListView lv = alert.getListView();
					int checkedItem = lv.getCheckedItemPosition();
					if (checkedItem != -1) {
						if(callback != null) {
							callback.onCalendarSelected(calendars.getIds()[checkedItem], calendars.getNames()[checkedItem].toString());
						}
					}
					else {
						if(callback != null) {
							callback.onSelectionCanceled();
						}
					}
				}
			});
			// The cancel listener fires on back or an outside touch only when the dialog is
			// cancelable.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if(callback != null) {
						callback.onSelectionCanceled();
					}
				}
			});
			builder.setCancelable(cancelable);
			if(cancelable) {
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onSelectionCanceled();
						}
					}
				});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/** Complain to the user about the lack of calendars **/
	private static void complainAboutNoCalendars(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.message_calendar_not_setup_title);
		builder.setMessage(R.string.message_calendar_not_setup_msg);
		builder.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
