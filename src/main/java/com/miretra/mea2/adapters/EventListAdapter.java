/*
 * Supplies the filtering, sorting and section-header rules for a list of events. The constructor
 * maps the configured ordering to an item comparator, a header comparator and a grouping flag,
 * then hands over the data. Search matches text fields, the filter matches event ids, the
 * sub-filter matches tags, and the only custom filter is favourites. In chronological order each
 * event's header is a day built from its first schedule; in any other order it is a title header.
 * The two inner comparators rank those headers, treating nulls as smallest before the direction is
 * applied.
 */
package com.miretra.mea2.adapters;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.EventSchedule;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;

import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventListAdapter extends FilteredItemListAdapter<Event> {
	private final AppState appState;
	private final AppData appData;
	private final CalendarButtonConfig.Ordering ordering;
	private DateTimeZone defaultTimezone;

	public EventListAdapter(ListItemProvider<Event> itemProvider,
                            List<Event> data,
                            long[] initialFilter,
                            CalendarButtonConfig.Ordering ordering,
                            AppState appState) {
        super(itemProvider);
        
    	this.appState = appState;
    	// appData may be null, and then defaultTimezone stays null; otherwise the festival
    	// timezone is later pushed into each schedule before its start is read.
    	this.appData = appState.loadData();
    	this.ordering = ordering;
    	this.defaultTimezone = appData == null ? null : appData.getFestival().getTimezone();
    	
    	// item sorting
    	Comparator<Event> itemComparator = null;
    	Comparator<HeaderData<Event>> headerComparator = null;
    	// Only chronological and alphabetical orderings group items under headers. Drag-and-drop
    	// sorts by weight with grouping off and no header comparator. Any other ordering,
    	// including null, leaves both comparators null and the grouping flag untouched.
    	if (ordering == CalendarButtonConfig.Ordering.CHRONOLOGICAL) {
    		itemComparator = new Event.EventStartDateComparator(ordering.isAscending());
    		headerComparator = new DateHeaderComparator(ordering.isAscending());
    		setGroupItems(true);
    	} else if (ordering == CalendarButtonConfig.Ordering.ALPHABETICAL) {
    		itemComparator = new Event.EventTitleComparator(ordering.isAscending());
    		headerComparator = new TitleHeaderComparator(ordering.isAscending());
    		setGroupItems(true);
    	} else if (ordering == CalendarButtonConfig.Ordering.DRAG_N_DROP) {
    		itemComparator = new Event.EventWeightComparator(ordering.isAscending());
    		setGroupItems(false);
    	}
    	
    	setItemComparator(itemComparator);
    	setHeaderDataComparator(headerComparator);
        // setData is called last, after the comparators and the grouping flag are in place.
        setData(data, initialFilter);
    }
	
	@Override
	protected boolean isItemMatchesCustomFilter(Event item, Object filterTag) {
		// Filter tags are compared by identity, so only the shared FILTER_FAVORITE object matches.
		// Without an appState the result is false.
		return filterTag == FILTER_FAVORITE && appState != null ? appState.isFavouriteEvent(item) : false;
	}
	
	@Override
	protected boolean itemMatchesSearch(Event item, String searchString) {
		// A null item or null search string gives false, and an empty string matches everything.
		// Otherwise the match is a case-insensitive substring test on title, teaser, place title
		// or description. For example, "jazz" matches the title "Late Jazz".
		boolean result = true;
		
		if (item != null && searchString != null) {
			if (!searchString.isEmpty()) {
				String lowerCaseSearch = searchString.toLowerCase();
				String title = item.getTitle();
				String description = item.getDescription();
				String teaser = item.getTeaser();
				Place place = item.getPlace();
				String placeTitle = null;
				if (place != null) {
					placeTitle = place.getTitle();
				}

				result = ((title != null && title.toLowerCase().contains(lowerCaseSearch)) ||
                          (teaser != null && teaser.toLowerCase().contains(lowerCaseSearch)) ||
                          (placeTitle != null && placeTitle.toLowerCase().contains(lowerCaseSearch)) ||
                          (description != null && description.toLowerCase().contains(lowerCaseSearch)));
			}
		} else {
			result = false;
		}
		
		return result;
	}
	@Override
	protected boolean itemMatchesFilter(Event item, long[] filterTags) {
		// A null tag array lets every item through. Otherwise the event's id must appear in the
		// array; for example, ids {4, 9} keep event 9 and drop event 5.
		boolean result = true;
		
		if (item != null && filterTags != null) {
			result = false;
			
			for (Long tag : filterTags) {
				if (tag.longValue() == item.getId()) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected boolean itemMatchesSubFilter(Event item, long[] filterTags) {
		// Unlike the other matchers, a null item passes here.
		return item != null && filterTags != null ? item.hasTags(filterTags) : true;
	}
	
	@Override
	protected HeaderData<Event> getItemHeaderData(Event item) {
		HeaderData<Event> data = null;
		
		// Calling setDefaultTimeZone changes the shared schedule object as a side effect. Every
		// ordering except chronological gets a title header, including drag-and-drop, where
		// grouping is off.
		if (ordering == CalendarButtonConfig.Ordering.CHRONOLOGICAL) {
			// Date headers come from the first schedule only. The event must have at least one
			// schedule.
			EventSchedule schedule = item.getScheduleList().get(0);
            schedule.setDefaultTimeZone(defaultTimezone);
			
			data = new EventListDateHeader(schedule.getStartForTimezone());
		} else {
			data = new EventListTitleHeader(item);
		}
		
		return data;
	}
	
	/**
	 * The casts assume every header is a date header, which holds only in chronological order.
	 * Nulls rank lowest before the sign is applied, so when descending (multiplier -1) a null
	 * header lands last. For example, null against a date gives -1 * -1 = 1.
	 */
	private class DateHeaderComparator implements Comparator<HeaderData<Event>> {
		private final int ascending;
		
		public DateHeaderComparator(boolean ascending) {
			this.ascending = ascending ? 1 : -1;
		}

		public int compare(HeaderData<Event> lhs, HeaderData<Event> rhs) {
			EventListDateHeader left = (EventListDateHeader) lhs;
			EventListDateHeader right = (EventListDateHeader) rhs;
			int res;
			
			if (left == null && right == null) {
				res = 0;
			} else if (left == null) {
				res = -1;
			} else if (right == null) {
				res = 1;
			} else {
				DateTime lhsValue = left.getSortingValue();
	            DateTime rhsValue = right.getSortingValue();
				
				if (lhsValue == null && rhsValue == null) {
					res = 0;
				} else if (lhsValue == null) {
					res = -1;
				} else if (rhsValue == null) {
					res = 1;
				} else {
					res = lhsValue.compareTo(rhsValue);
				}
			}
			
			return ascending * res;
		}
	}
	
	private class TitleHeaderComparator implements Comparator<HeaderData<Event>> {
		private final int ascending;
		
		public TitleHeaderComparator(boolean ascending) {
			this.ascending = ascending ? 1 : -1;
		}

		public int compare(HeaderData<Event> lhs, HeaderData<Event> rhs) {
			EventListTitleHeader left = (EventListTitleHeader) lhs;
			EventListTitleHeader right = (EventListTitleHeader) rhs;
			int res = 0;
			
			if (left == null && right == null) {
				res = 0;
			} else if (left == null) {
				res = -1;
			} else if (right == null) {
				res = 1;
			} else {
				String lhsValue = left.getSortingValue();
	            String rhsValue = right.getSortingValue();
				
				if (lhsValue == null && rhsValue == null) {
					res = 0;
				} else if (lhsValue == null) {
					res = -1;
				} else if (rhsValue == null) {
					res = 1;
				} else {
					// Both sides are upper-cased, so "apple" and "Apple" tie and "b" sorts after
					// "A".
					res = lhsValue.toUpperCase().compareTo(rhsValue.toUpperCase());
				}
			}
			
			return ascending * res;
		}
	}
}
