/*
 * Builds and fills the rows and section headers of a page list. createItemView and
 * createHeaderView only inflate layouts. updateItemView then binds a Page to a row: it picks a
 * chat icon from the chat type, the user's checked-in page, a checked-in tag and unread state from
 * the messages service, and it shows the title, teaser, optional thumbnail and favourite star. The
 * row's tag holds its Page, and the star's click handler reads it back to toggle the favourite
 * stored through AppState, so a reused row always acts on the page it currently shows.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig.ChatType;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.List;

public class PageListItemProvider implements ListItemProvider<Page> {

	private final LayoutInflater inflater;
    private final Integer headerTextColor;
    private final Integer headerBackgroundColor;
	private final ChatType chatType;
	private final boolean supportsFavorites;
    private final PageTag checkedInTag;
    private final boolean enableThumbnails;
    /**
     * May be null. Every unread lookup first checks that it is non-null and running, so without it
     * all chat icons use their no-unread variants.
     */
    private DelegateMessagesService service;
    /**
     * Compared with each page id to mark the page the user is checked in to with the check icon,
     * which takes priority over any unread state.
     */
    private long checkedInUserPageId;
    private final AppState appState;
    private final ImageLoader imageLoader;

    public PageListItemProvider(final Context context,
                                final LayoutInflater inflater,
                                final Integer headerTextColor,
                                final Integer headerBackgroundColor,
                                final ChatType chatType,
                                final boolean supportsFavorites,
                                final PageTag checkedInTag,
                                DelegateMessagesService service,
                                long checkedInUserPageId,
                                boolean enableThumbnails){
		this.inflater = inflater;
		this.headerTextColor = headerTextColor;
        this.headerBackgroundColor = headerBackgroundColor;
        this.chatType = chatType;
		this.supportsFavorites = supportsFavorites;
		this.checkedInTag = checkedInTag;
        this.service = service;
        this.checkedInUserPageId = checkedInUserPageId;
        this.enableThumbnails = enableThumbnails;
        imageLoader = new ImageLoader(context);
        appState = new AppState(context);
    }
	
	@Override
	public View createItemView(final ViewGroup viewGroup) {
		return inflater.inflate(R.layout.pagelist_list_item, null);
	}
	
	@Override
	public View createHeaderView(final ViewGroup viewGroup) {
		return inflater.inflate(R.layout.section_list_header, null);
	}

	@Override
	public void updateItemView(final ViewGroup viewGroup, final View view,
			final Page data) {
        if (enableThumbnails) {
            setItemViewImage(view, data);
        }
		// Must stay before the star listener is wired. The listener looks up the page through its
		// parent's tag on each click rather than capturing data, so a reused row toggles the page
		// it currently shows.
		view.setTag(data);

		final ImageView chatImage = (ImageView) view.findViewById(R.id.pagelist_chat_balloon);

        // For DELEGATES, unread state comes from user messages per page id and the balloon colour
        // from whether the page carries the checked-in tag. For example, a page with the tag and
        // unread messages gets the green balloon with a red dot.
        if(chatType == ChatType.DELEGATES) {
            chatImage.setVisibility(View.VISIBLE);
        //There are then two sets of images we need.  These are seen below

            if(data.getId() == checkedInUserPageId){ //If the checked in page is this page

                chatImage.setImageResource(R.drawable.grey_check_gr_chat_no_sq);

            } else if(checkedInTag != null){

                boolean isUnread = false;

                // A stopped or absent service is treated as having no unread messages.
                if(service != null && service.isRunning()) {
                    isUnread = service.hasUnreadUserMessages(data.getId());
                }

                if(data.hasTag(checkedInTag.getId())) {
                    //Has the checked in Tag.
                    if (isUnread){
                        chatImage.setImageResource(R.drawable.green_chat_w_red_dot_no_sq);
                    } else {
                        chatImage.setImageResource(R.drawable.green_chat_beside_name);
                    }

                } else {
                    //Doesn't have the checked in Tag
                    if (isUnread){
                        chatImage.setImageResource(R.drawable.grey_chat_red_dot);
                    } else {
                        chatImage.setImageResource(R.drawable.grey_chat_beside_name);
                    }
                }
            }

        } else if(chatType == ChatType.PER_PAGE) {
            chatImage.setVisibility(View.VISIBLE);

            if(data.getId() == checkedInUserPageId) {
                //it's the same page so set a check
                chatImage.setImageResource(R.drawable.grey_check_gr_chat_no_sq);

            } else if(service != null && service.isRunning() && service.hasUnreadRoomMessages(Long.toString(data.getId()))) {
                chatImage.setImageResource(R.drawable.green_chat_w_red_dot_no_sq);
            } else {
                chatImage.setImageResource(R.drawable.green_chat_beside_name);
            }

        } else {
			chatImage.setVisibility(View.GONE);
		}

		final TextView titleText = (TextView) view.findViewById(R.id.page_title);
		titleText.setText(data.getTitle());
		
		final String teaser = data.getTeaser();
		final TextView teaserText = (TextView) view.findViewById(R.id.page_teaser);
		
		// Null and empty teasers both collapse the text view, so no blank line is left in the row.
		if (teaser == null || teaser.isEmpty()) {
			teaserText.setText("");
			teaserText.setVisibility(View.GONE);
		} else {
			teaserText.setText(teaser);
			teaserText.setVisibility(View.VISIBLE);
		}
		
		final ImageView starView = (ImageView) view.findViewById(R.id.pagelist_favourite_star);
		
		if (supportsFavorites) {
			// The initial star and row background both follow the user's current favourites. The
			// click handler below repeats the same two updates with the toggled result.
			final boolean favourite = appState.getUser().isFavouritePage(data);
			updateFavouriteStar(starView, favourite);
            updateBackground(view, favourite);
			
			starView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// Assumes the star is a direct child of the row view whose tag was set above.
					final View parent = (View) v.getParent();
					final Page page = (Page) parent.getTag();
					final boolean favourited = appState.getUser().toggleFavouritePage(page);
					updateFavouriteStar((ImageView) v, favourited);
                    updateBackground(parent, favourited);
				}
			});
		} else {
			starView.setVisibility(View.GONE);
		}
	}

    /**
     * Hides the image first so a reused row never keeps an earlier page's picture. Only the first
     * photo is loaded, and nothing is loaded when the list is null or empty or when the first
     * photo or its URL is null.
     */
    private void setItemViewImage(final View itemView, final Page data) {
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.pagelist_image);
        imageView.setVisibility(View.GONE);

        final List<Image> pictList = data.getPhotos();

        if (pictList != null && !pictList.isEmpty()) {
            final Image firstPict = pictList.get(0);
            if (null != firstPict) {
                final URL imageUrl = firstPict.getURL();
                if (null != imageUrl) {
                    imageLoader.loadInto(imageUrl, imageView);
                }
            }
        }
    }

    private void updateFavouriteStar(final ImageView starView, final boolean favourite) {
        if (favourite) {
            starView.setImageResource(R.drawable.button_star_yellow);
        } else {
            starView.setImageResource(R.drawable.button_star_white);
        }
    }

    /**
     * Favourite rows get the selected background and others the plain one, so the favourite state
     * shows even without the star.
     */
    private void updateBackground(final View view, final boolean favourite) {
        if (favourite) {
            view.setBackgroundResource(R.drawable.background_event_selected);
        } else {
            view.setBackgroundResource(R.drawable.background_event);
        }
    }

	@Override
    public void updateHeaderView(final ViewGroup headersListView,
								 final View view,
								 final HeaderData<Page> header) {
		// Only PageListTitleHeader carries a title; any other header is shown with empty text.
		String headerTitle = "";
		if (header instanceof PageListTitleHeader) {
			final PageListTitleHeader titleHeader = (PageListTitleHeader) header;
			headerTitle = titleHeader.getHeaderTitle();
		}
		final TextView textView = (TextView) view.findViewById(R.id.header_text);
		textView.setText(headerTitle);
        // Both colours are optional; when one is null, the view's text colour or background is not
        // touched.
        if (null != headerTextColor) {
            textView.setTextColor(headerTextColor);
        }
        if (null != headerBackgroundColor) {
            view.setBackgroundColor(headerBackgroundColor);
        }
	}
}
