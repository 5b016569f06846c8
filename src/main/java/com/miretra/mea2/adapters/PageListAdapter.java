/*
 * Supplies the filtering, sorting and section-header rules for a list of pages. Alphabetical order
 * sorts by title and can group pages under title headers; any other order sorts by weight with
 * grouping off. Custom filters cover favourites and unread delegate or group-chat messages, and
 * both message filters read from DelegateMessagesService. The second constructor builds a plain
 * alphabetical list with no service, no initial filter and no grouping.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.view.LayoutInflater;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.services.DelegateMessagesService;

import java.util.Comparator;
import java.util.List;

public class PageListAdapter extends FilteredItemListAdapter<Page> {
	private final AppState appState;
	private final PageListButtonConfig.Ordering ordering;
	private DelegateMessagesService service;
	
	/**
	 * These two objects, like FILTER_FAVORITE, are matched by identity in
	 * isItemMatchesCustomFilter.
	 */
	public static final Object FILTER_UNREAD_DELEGATE_MESSAGES = new Object();
	public static final Object FILTER_UNREAD_GROUP_CHAT_MESSAGES = new Object();
	
	public PageListAdapter(PageListItemProvider itemProvider,
                            List<Page> data,
                            long[] initialFilter,
                            PageListButtonConfig.Ordering ordering,
							AppState appState,
							DelegateMessagesService service,
							boolean enableGrouping) {
        super(itemProvider);
        
        this.ordering = ordering;
    	this.appState = appState;
    	this.service = service;
    	
    	// A null ordering sorts by weight, descending.
    	boolean isAscending = ordering != null ? ordering.isAscending() : false;
    	Comparator<HeaderData<Page>> headerComparator = null;
    	
    	Comparator<Page> itemComparator;
    	if (ordering == PageListButtonConfig.Ordering.ALPHABETICAL) {
        	// ordering is known to be non-null here, since it equals ALPHABETICAL.
        	itemComparator  = new Page.PageTitleComparator(ordering.isAscending());
        	headerComparator = new TitleHeaderComparator(ordering.isAscending());
        	setGroupItems(enableGrouping);
        } else {
        	itemComparator = new Page.PageWeightComparator(isAscending);
        	setGroupItems(false);
        }
  
    	setItemComparator(itemComparator);
    	setHeaderDataComparator(headerComparator);
        setData(data, initialFilter);
    }

    /**
     * A plain list of pages (the linked pages of an event): the page list adapter with its rows, by
     * title, without headers, filter tabs or chat badges.
     */
    public PageListAdapter(Context context, List<Page> pages, boolean supportsFavorites,
                           Integer headerTextColor, Integer headerBackgroundColor) {
        // With a null service, both unread-message filters always return false. With grouping off,
        // no title headers are grouped.
        this(new PageListItemProvider(context, LayoutInflater.from(context), headerTextColor, headerBackgroundColor,
                        null, supportsFavorites, null, null, 0, false),
                pages, null, PageListButtonConfig.Ordering.ALPHABETICAL, new AppState(context), null, false);
    }
	
	@Override
	protected boolean isItemMatchesCustomFilter(Page item, Object filterTag) {
		boolean result = false;
		
		// Pages whose id equals the delegate's own page id never count as unread. The group-chat
		// check passes the page id as a decimal string room key.
		long pageId = item.getId();
		if (filterTag == FILTER_FAVORITE) {
			// When an appState is present, its user is expected to be non-null.
			result = (appState != null ? appState.getUser().isFavouritePage(item) : false);
		} else if (filterTag == FILTER_UNREAD_DELEGATE_MESSAGES) {
			if (service != null && service.getDelegatePageId() != pageId) {
				result = service.hasUnreadUserMessages(pageId);
			}
		} else if (filterTag == FILTER_UNREAD_GROUP_CHAT_MESSAGES) {
			if (service != null && service.getDelegatePageId() != pageId) {
				result = service.hasUnreadRoomMessages(Long.toString(item.getId()));
			}
		}
		
		return result;
	}

	@Override
	protected boolean itemMatchesSearch(Page item, String searchString) {
		// This uses the same rules as event search: null gives false, an empty string matches all,
		// and otherwise the match is a case-insensitive substring in title, teaser, place title or
		// body.
		boolean result = true;
		
		if (item != null && searchString != null) {
			if (!searchString.isEmpty()) {
				String lowerCaseSearch = searchString.toLowerCase();
				String title = item.getTitle();
				String body = item.getBody();
				String teaser = item.getTeaser();
				Place place = item.getPlace();
				String placeTitle = null;
				if (place != null) {
					placeTitle = place.getTitle();
				}

				result = ((title != null && title.toLowerCase().contains(lowerCaseSearch)) ||
                          (teaser != null && teaser.toLowerCase().contains(lowerCaseSearch)) ||
                          (placeTitle != null && placeTitle.toLowerCase().contains(lowerCaseSearch)) ||
                          (body != null && body.toLowerCase().contains(lowerCaseSearch)));
			}
		} else {
			result = false;
		}
		
		return result;
	}
	@Override
	protected boolean itemMatchesFilter(Page item, long[] filterTags) {
		// A null tag array keeps every page; otherwise the page id must appear in the array.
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
	protected boolean itemMatchesSubFilter(Page item, long[] filterTags) {
		// A null item or null tag array passes.
		return item != null && filterTags != null ? item.hasTags(filterTags) : true;
	}
	
	@Override
	protected HeaderData<Page> getItemHeaderData(Page item) {
		// Only alphabetical order produces headers; other orders return null.
		return (ordering == PageListButtonConfig.Ordering.ALPHABETICAL ? new PageListTitleHeader(item) : null);
	}
	
	private class TitleHeaderComparator implements Comparator<HeaderData<Page>> {
		private final int ascending;
		
		public TitleHeaderComparator(boolean ascending) {
			this.ascending = ascending ? 1 : -1;
		}

		public int compare(HeaderData<Page> lhs, HeaderData<Page> rhs) {
			// Nulls rank lowest before the direction multiplier, and titles are compared
			// upper-cased, so "apple" and "Apple" tie.
			PageListTitleHeader left = (PageListTitleHeader) lhs;
			PageListTitleHeader right = (PageListTitleHeader) rhs;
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
					res = lhsValue.toUpperCase().compareTo(rhsValue.toUpperCase());
				}
			}
			
			return ascending * res;
		}
	}
}
