/*
 * Builds and fills the list rows and section headers for events. updateItemView resets the row,
 * then fills in title, teaser, place, start time and an optional thumbnail. When favourites are
 * supported, it adds either accept/decline buttons or a favourite star, and their click handlers
 * write the choice through AppState and repaint the row. Header views show either a title or a
 * formatted date, with optional colours. The device zone and its short name are captured once, at
 * construction.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.EventSchedule;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Place;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class EventListItemProvider implements ListItemProvider<Event> {
    private final boolean enableThumbnails;
    private LayoutInflater inflater;
    private Context context;
    private DateTimeFormatter allDayEventStartDateFormatter;
    private DateTimeFormatter eventStartDateFormatter;
    private DateTimeFormatter headerDateFormatter;
    private Integer headerTextColor;
	private Integer headerBackgroundColor;
	private final ImageLoader imageLoader;
	private boolean supportsFavorites;
	private long delegateId;
	private final boolean useAcceptDecline;

	private final DateTimeZone deviceTimeZone;
	private final String deviceTimeZoneName;
	private DateTimeZone defaultTimezone;

    private AppState appState;

    public EventListItemProvider(Context context,
                                 LayoutInflater inflater,
                                 DateTimeFormatter headerDateFormatter,
                                 Integer headerTextColor,
                                 Integer headerBackgroundColor,
                                 DateTimeFormatter allDayEventStartDateFormatter,
                                 DateTimeFormatter startDateFormatter,
                                 DateTimeZone defaultTimezone,
                                 boolean supportsFavorites,
                                 boolean useAcceptDecline,
                                 long delegateId,
                                 boolean enableThumbnails) {
        super();

        // The zone and its short name are read once, here. The name is the one in effect at
        // construction time, and it stays fixed while this provider lives.
        deviceTimeZone = new DateTime().getZone();
    	deviceTimeZoneName = deviceTimeZone.getShortName(new DateTime().getMillis());
    	
        this.context = context;
        this.inflater = inflater;
        this.headerDateFormatter = headerDateFormatter;
        this.headerTextColor = headerTextColor;
        this.headerBackgroundColor = headerBackgroundColor;
        this.allDayEventStartDateFormatter = allDayEventStartDateFormatter;
        this.eventStartDateFormatter = startDateFormatter;
        this.defaultTimezone = defaultTimezone;
        this.supportsFavorites = supportsFavorites;
        this.useAcceptDecline = useAcceptDecline;
        this.delegateId = delegateId;
        this.enableThumbnails = enableThumbnails;

        
        imageLoader = new ImageLoader(context);

        // The provider holds its own AppState built from the context, and every favourite and
        // accept/decline read or write goes through it.
        appState = new AppState(context);
    }

    public View createItemView(ViewGroup parent) {
        // Inflating with a null root returns a detached view, so the layout params declared on the
        // layout's root are not applied.
        return inflater.inflate(R.layout.calendar_list_item, null);
    }
    
    public View createHeaderView(ViewGroup parent) {
        return inflater.inflate(R.layout.section_list_header, null);
    }

    public void updateItemView(ViewGroup parent, final View itemView, final Event item) {
    	if (enableThumbnails) {
    		setItemViewImage(itemView, item);
    	}
    	
    	//by default, event start original timezone is not visible
    	TextView eventStartOriginalTimezoneView = (TextView) itemView.findViewById(R.id.event_start_original_timezone);
    	// setItemViewStartDate only ever makes this view visible, so it is hidden here first for
    	// every row.
    	eventStartOriginalTimezoneView.setVisibility(View.GONE);
    	
        itemView.setTag(item);
    	
        TextView text = (TextView) itemView.findViewById(R.id.event_title);
        text.setText(item.getTitle());

        setItemViewTeaser(itemView, item);
        setItemViewPlaceTitle(itemView, item);
        setItemViewStartDate(itemView, item);
        
        ImageView starView = (ImageView)itemView.findViewById(R.id.event_favourite_star);

        // There are three outcomes. Without favourites, the star is hidden. With accept/decline,
        // the buttons replace the star. Otherwise the star shows the favourite state and tints the
        // row background.
        if (supportsFavorites) {
        	if (useAcceptDecline) {
        		// Accept/Decline
        		ViewGroup acceptDeclineButtonsContainer = (ViewGroup)itemView.findViewById(R.id.event_accept_decline_container);
        		acceptDeclineButtonsContainer.setVisibility(View.VISIBLE);
        		starView.setVisibility(View.GONE);
        		
        		final ImageView acceptButtonView = (ImageView)acceptDeclineButtonsContainer.findViewById(R.id.event_accept_button);
        		final ImageView declineButtonView = (ImageView)acceptDeclineButtonsContainer.findViewById(R.id.event_decline_button);

        		// The buttons are drawn from the stored state before their listeners are attached;
        		// the listeners capture this row's views and event.
        		Event.State state = appState.getEventAcceptState(item);
                updateItemAcceptDeclineState(acceptButtonView, declineButtonView, state);
        		
              	// Wait for clicks on the buttons
                acceptButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	onItemViewAcceptDeclineClicked(acceptButtonView, declineButtonView, Event.State.ACCEPTED, item);
                    }
                });
                declineButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	onItemViewAcceptDeclineClicked(acceptButtonView, declineButtonView, Event.State.DECLINED, item);
                    }
                });
        	} else {
        		// The star
        		boolean favourite = appState.isFavouriteEvent(item);
        		updateItemViewFavouriteStar(starView, favourite);
        		setItemViewBackground(itemView, favourite);

        		// Wait for clicks on the star
        		starView.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View favoriteStarView) {
        				onItemViewStarClicked(favoriteStarView, item);
        			}
        		});
        	}
        } else {
        	starView.setVisibility(View.GONE);
        }
        
        starView.setClickable(true);
    }

	/**
	 * The image view is hidden first. A load is started only when a first photo with a non-null
	 * URL exists, and only the first photo is ever used.
	 */
	private void setItemViewImage(final View itemView, final Event item) {
		ImageView imageView = (ImageView) itemView.findViewById(R.id.event_image);
		imageView.setVisibility(View.GONE);

		List<Image> pictList = item.getPhotos();
		if (pictList != null && !pictList.isEmpty()) {
			Image firstPict = pictList.get(0);

			if (firstPict != null) {
				URL imageUrl = firstPict.getURL();

				if (imageUrl != null) {
					imageLoader.loadInto(imageUrl, imageView);
				}
			}
		}
	}

    private void onItemViewAcceptDeclineClicked(final ImageView acceptButtonView,
                                                final ImageView declineButtonView,
                                                Event.State action,
                                                Event event) {
        // The buttons are repainted before the choice is stored. Pressing accept again when
        // already accepted stores ACCEPTED again and does not clear it. The fourth argument to
        // addFavouriteEvent is true only for a decline.
        updateItemAcceptDeclineState(acceptButtonView, declineButtonView, action);
        
        appState.addFavouriteEvent(delegateId, event, true, action == Event.State.DECLINED, true);
    }

    private void updateItemAcceptDeclineState(final ImageView acceptButtonView, final ImageView declineButtonView, Event.State state) {
        // Any state other than ACCEPTED or DECLINED, including null, shows both thumbs unselected.
        if (state == Event.State.DECLINED) {
            declineButtonView.setImageResource(R.drawable.button_thumb_down_selected);
            acceptButtonView.setImageResource(R.drawable.button_thumb_up_unselected);
        } else if (state == Event.State.ACCEPTED) {
            declineButtonView.setImageResource(R.drawable.button_thumb_down_unselected);
            acceptButtonView.setImageResource(R.drawable.button_thumb_up_selected);
        } else {
            // UNSET
        	declineButtonView.setImageResource(R.drawable.button_thumb_down_unselected);
            acceptButtonView.setImageResource(R.drawable.button_thumb_up_unselected);
       }
    }
    
    /**
     * The star's direct parent gets the new background. That is the same view updateItemView tints
     * only when the star sits directly in the row's root.
     */
    private void onItemViewStarClicked (final View favoriteStarView, final Event item) {
        View parent = (View)favoriteStarView.getParent();

        // Toggle
        boolean favourited = appState.toggleFavouriteEvent(item, delegateId);

        // Update UI
        updateItemViewFavouriteStar((ImageView)favoriteStarView, favourited);
        // Change background color when item is selected.
        setItemViewBackground(parent, favourited);
    }
    
    private void setItemViewBackground(final View view, final boolean favourite) {
    	if (favourite) {
            view.setBackgroundResource(R.drawable.background_event_selected);
        } else {
            view.setBackgroundResource(R.drawable.background_event);
        }
    }
    
    protected void updateItemViewFavouriteStar(final ImageView starView, final boolean favourite) {
        if (favourite) {
            starView.setImageResource(R.drawable.button_star_yellow);
        } else {
            starView.setImageResource(R.drawable.button_star_white);
        }
    }
    
    private void setItemViewTeaser(final View view, final Event item) {
    	TextView teaserView = (TextView)view.findViewById(R.id.event_teaser);

        String teaser = item.getTeaser();

        // A null or empty teaser hides the view.
        if (teaser != null && !teaser.isEmpty()) {
        	teaserView.setVisibility(View.VISIBLE);
        	//We decode twice because some of the teasers are html encoded Html.fromHtml(html).toString() return still some encoded elements like &#039;
        	String firstPassDecodedTeaser = Html.fromHtml(teaser).toString();
			Spanned teaserString = Html.fromHtml(firstPassDecodedTeaser);
			teaserView.setText(teaserString);
        } else {
        	teaserView.setVisibility(View.GONE);
        }
    }
    
    private void setItemViewStartDate(final View view, final Event item) {
    	// Only the first schedule is shown, and the list must not be empty. The festival zone is
    	// pushed into the schedule before any start or end is read.
    	EventSchedule schedule = item.getScheduleList().get(0);
		schedule.setDefaultTimeZone(defaultTimezone);
		
		String fieldText = null;
		
		// There are three cases. All-day with a formatter gives the formatted date and the
		// full-day label; all-day without a formatter gives only the label; anything else is a
		// timed event.
		if (schedule.isFullDay() && allDayEventStartDateFormatter != null) {
			DateTime startInTimeZone = schedule.getStartForTimezone();
			fieldText = startInTimeZone.toString(allDayEventStartDateFormatter) + " " + context.getString(R.string.event_full_day);
		} else if (schedule.isFullDay()) {
			fieldText = context.getString(R.string.event_full_day);
		} else {
			DateTime startDate = schedule.getStart();
			DateTime endDate = schedule.getEnd();
			
			// A timed event without a start returns early with event_start cleared, so a recycled
			// row shows no earlier event's time.
			if (startDate == null) {
				((TextView) view.findViewById(R.id.event_start)).setText(null);
				return;		
			} else {
				DateTimeZone eventTimeZone = schedule.getTimeZone();
			    DateTime now = new DateTime();
				
			    // The zones are compared by their offsets at the current instant, using the JVM's
			    // default zone as read now. When they differ, the event-zone time goes in the
			    // second view and the device-zone time goes in the main field in parentheses.
			    if (DateTimeZone.getDefault().getOffset(now) != eventTimeZone.getOffset(now)) {
			        DateTime startDateInEventTimeZone = schedule.getStartForTimezone();
			        DateTime endDateInEventTimeZone = schedule.getEndForTimezone();
			        String timeZoneFieldText = null;
			        
			        // The zone name comes from the end time when there is one, otherwise from the
			        // start. getShortName with an instant picks the name valid at that moment.
			        if (endDateInEventTimeZone != null) {
			        	timeZoneFieldText = String.format("%s - %s %s", startDateInEventTimeZone.toString(eventStartDateFormatter),
																		endDateInEventTimeZone.toString(eventStartDateFormatter),
																		endDateInEventTimeZone.getZone().getShortName(endDateInEventTimeZone.getMillis()));
			        } else {
			        	timeZoneFieldText = String.format("%s %s", 	startDateInEventTimeZone.toString(eventStartDateFormatter),
		        													startDateInEventTimeZone.getZone().getShortName(startDateInEventTimeZone.getMillis()));
			        }

			        TextView eventTimeZoneView = (TextView)view.findViewById(R.id.event_start_original_timezone);
			        eventTimeZoneView.setText(timeZoneFieldText);
			        eventTimeZoneView.setVisibility(View.VISIBLE);

			        String startDateStr = startDate.toString(eventStartDateFormatter);
			        String endDateStr = endDate == null ? null : endDate.toString(eventStartDateFormatter);
			        
			        if (endDateStr != null) {
			        	// For example, with a start of "09:00", an end of "10:00" and a device
			        	// zone name of X, the main field reads "(09:00 - 10:00 X)".
			        	fieldText = String.format("(%s - %s %s)", 	startDateStr,
							         								endDateStr,
							         								deviceTimeZoneName);
			        } else {
			        	fieldText = String.format("(%s %s)", 	startDateStr,
							         							deviceTimeZoneName);
			        }
			    } else {
			    	String startDateStr = startDate.toString(eventStartDateFormatter);
			        String endDateStr = endDate == null ? null : endDate.toString(eventStartDateFormatter);
			        
			        // When the offsets match, no zone is shown: "09:00 - 10:00", or just "09:00"
			        // without an end.
			        if (endDateStr != null) {
			        	fieldText = String.format("%s - %s",	startDateStr,
								        							endDateStr);
			        } else {
			        	fieldText = startDateStr;
			        }
			    }
			}
		}
		
		((TextView) view.findViewById(R.id.event_start)).setText(fieldText);
    }
    
    private void setItemViewPlaceTitle(final View view, final Event item) {
    	Place place = item.getPlace();
    	TextView placeView = (TextView) view.findViewById(R.id.event_place_title);

        // When a place exists, its title is shown even if that title is null.
        if (place == null) {
        	placeView.setVisibility(View.GONE);
        } else {
        	placeView.setVisibility(View.VISIBLE);
        	
        	placeView.setText(item.getPlace().getTitle());
        }
    }
    
    public void updateHeaderView(ViewGroup parent, View view, HeaderData<Event> headerData) {
    	String header = null;
    	
    	// Any header that is not a title header is cast to a date header and formatted with
    	// headerDateFormatter.
    	if (headerData instanceof EventListTitleHeader) {
    		header = ((EventListTitleHeader) headerData).getHeaderTitle();
    	} else {
    		DateTime date = ((EventListDateHeader) headerData).getStartDate();
    		header = date.toString(headerDateFormatter);
    	}

        TextView text = (TextView)view.findViewById(R.id.header_text);
        text.setText(header);
        
        // A null colour leaves whatever text colour or background the view already has.
        if (headerTextColor != null) {
        	text.setTextColor(headerTextColor);
        }
        
        if (headerBackgroundColor != null) {
        	view.setBackgroundColor(headerBackgroundColor);
        }
    }
}
