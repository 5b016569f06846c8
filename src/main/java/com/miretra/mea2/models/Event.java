/*
 * Declares the full data of an event, from schedules, place, tickets and media to sharing texts,
 * tags and time zone, and supplies three comparators. EventTitleComparator orders by lower-cased
 * title and falls back to EventStartDateComparator on ties. EventStartDateComparator orders by the
 * starts of the schedule lists and falls back to the unchanged title. Both put null events and
 * null fields first in ascending order and treat two events with the same id as equal.
 */
package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.EventTag;

import java.net.URL;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface Event extends MeaObject {

    Criteria<Event> ALL = null;

	Comparator<Event> NULL_COMPARATOR = null;

	enum State {
		FAVOURITE, ACCEPTED, DECLINED
	}

	List<EventSchedule> getScheduleList();

	URL getTicketUrl();

	String getTicketPhoneNumber();

	String getTicketDescription();
	
	TicketPackage getTicketPackage();

	List<OnlineVideo> getVideos();

	List<Sponsor> getSponsors();

	List<Image> getPhotos();

	String getDescription();

	String getTeaser();

	URL getURL();

	int getWeight();

	boolean isFullDay();

	boolean isFree();

	Place getPlace();

	String getQrValue();

	String getFacebookShareMessage();

	URL getFacebookShareURL();

	String getTweetMessage();

	DateTime getStart();

	DateTime getEnd();

	long getId();

	Status getStatus();

	String getTitle();

	boolean isInternal();

	List<EventTag> getTags();

	boolean hasTag(long tagId);

    boolean hasPhotos();
	
	DateTimeZone getTimeZone();

    List<Long> getTagIds();

	boolean hasTags(long[] tags);

	boolean hasTags(List<EventTag> tags);

	boolean hasAllTags(long[] tags);

	boolean hasAllTags(List<EventTag> tags);

	String getEmailSubject();

	String getEmailBody();

	String getEmailRecipient();

	/**
     * A comparator that sorts events based on weight.
     */
    public static class EventWeightComparator implements Comparator<Event> {

        private int ascending;

        public EventWeightComparator(final boolean ascending) {
            // Stored as a sign multiplier, so descending order just negates the int weight
            // difference.
            this.ascending = ascending ? 1 : -1;
        }

        @Override
        public int compare(final Event lhs, final Event rhs) {
            return ascending * (lhs.getWeight() - rhs.getWeight());
        }
    }

    /**
	 * A comparator that sorts events based on name.
	 */
	public static class EventTitleComparator implements Comparator<Event> {
			
		private boolean ascending;
	
		public EventTitleComparator(final boolean ascending) {
			this.ascending = ascending;
		}
		
		public EventTitleComparator setAscending(final boolean value) {
			this.ascending = value;
			return this;
		}
	
		@Override
		public int compare(final Event lhs, final Event rhs) {
			final int res;
	
			// In ascending order null events sort first. A shared id counts as equal before titles
			// are read, so two copies of one event never differ by title.
			if (lhs == rhs) {
				res = 0;
			} else if (lhs == null) {
				res = -1;
			} else if (rhs == null) {
				res = 1;
			} else if (lhs.getId() == rhs.getId()) {
				res = 0;
			} else {
				final String lhsTitle = lhs.getTitle();
				final String rhsTitle = rhs.getTitle();
				
				if (lhsTitle == rhsTitle) {
					res = 0;
				} else if (lhsTitle == null) {
					res = -1;
				} else if (rhsTitle == null) {
					res = 1;
				} else {
					// Lower-casing both titles makes the order case-insensitive, so "apple" and
					// "Apple" tie and move on to the start dates.
					res = lhsTitle.toLowerCase().compareTo(rhsTitle.toLowerCase());
				}
				
				if (0 == res) {
					// Returned directly because the start-date comparator already applies the same
					// direction; passing its result through the sign flip below would reverse it
					// twice.
					return new EventStartDateComparator(ascending).compare(lhs, rhs);
				}
			}
	
			return ascending ? res : res * -1;
		}
		
	}

	/**
	 * A comparator that sorts events based on start date.
	 */
	public static class EventStartDateComparator implements Comparator<Event> {
	
		private boolean ascending;
	
		public EventStartDateComparator(final boolean ascending) {
			this.ascending = ascending;
		}
	
		@Override
		public int compare(final Event lhs, final Event rhs) {
			final int res;
			// Every non-zero branch goes through adjust, so the null-first and empty-first rules
			// become last for a descending comparator.
			if (lhs == rhs) {
				res = 0;
			} else if (lhs == null) {
				res = adjust(-1);
			} else if (rhs == null) {
				res = adjust(1);
			} else if (lhs.getId() == rhs.getId()) {
				res = 0;
			} else {
				final List<EventSchedule> lhsSchedules = lhs.getScheduleList();
				final List<EventSchedule> rhsSchedules = rhs.getScheduleList();
				if (lhsSchedules == rhsSchedules) {
					res = 0;
				} else if (lhsSchedules == null) {
					res = adjust(-1);
				} else if (rhsSchedules == null) {
					res = adjust(1);
				} else if (lhsSchedules.size() == 0 && rhsSchedules.size() == 0) {
					res = 0;
				} else if (lhsSchedules.size() == 0) {
					res = adjust(-1);
				} else if (rhsSchedules.size() == 0) {
					res = adjust(1);
				} else {
					int iteratorRes = 0;
	
					// Schedules are compared pairwise by start up to the length of the shorter
					// list, and the first difference decides. If lhs starts at 10:00 and 12:00 and
					// rhs at 10:00 and 11:00, the second pair gives a positive result, so lhs
					// sorts after rhs in ascending order. Extra schedules on the longer list are
					// not considered.
					final int minSize = Math.min(lhsSchedules.size(), rhsSchedules.size());
					for (int i = 0; i < minSize; i++) {
						final EventSchedule lhsSchedule = lhsSchedules.get(i);
						final EventSchedule rhsSchedule = rhsSchedules.get(i);
						if (lhsSchedule == rhsSchedule) {
							iteratorRes = 0;
						} else if (lhsSchedule == null) {
							iteratorRes = -1;
							break;
						} else if (rhsSchedule == null) {
							iteratorRes = 1;
							break;
						} else {
							final DateTime lhsDate = lhsSchedule.getStart();
							final DateTime rhsDate = rhsSchedule.getStart();
							if (lhsDate == rhsDate) {
								iteratorRes = 0;
							} else if (lhsDate == null) {
								iteratorRes = -1;
								break;
							} else if (rhsDate == null) {
								iteratorRes = 1;
								break;
							} else {
								iteratorRes = lhsDate.compareTo(rhsDate); 
								if (iteratorRes != 0) {
									break;
								}
							}
						}
					}
	
					// Unlike EventTitleComparator, this tie-break is case-sensitive and compares
					// the titles as they are.
					if (iteratorRes == 0) {
						final String lhsTitle = lhs.getTitle();
						final String rhsTitle = rhs.getTitle();
						if (lhsTitle == rhsTitle) {
							iteratorRes = 0;
						} else if (lhsTitle == null) {
							iteratorRes = -1;
						} else if (rhsTitle == null) {
							iteratorRes = 1;
						} else {
							iteratorRes = lhsTitle.compareTo(rhs.getTitle());
						}
					}
					
					res = adjust(iteratorRes);
				}
			}
			return res;
		}
		
		private int adjust(final int res) {
			return ascending ? res : res * -1;
		}
	}
}
