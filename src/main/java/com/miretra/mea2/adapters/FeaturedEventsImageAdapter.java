/*
 * Pages through a list of events, inflating one view per event with its title and, when there is
 * one, its first photo's URL loaded into the image view. Each page gets its own gesture detector,
 * whose callbacks report a tap or an upward fling, with that page's event, to the result listener.
 * The listener is read when the gesture happens, so it can be set or replaced at any time. Pages
 * are added to the container when created and removed when destroyed, and the page view itself
 * serves as the key object.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Image;
import com.miretra.util.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * One page per featured event: its first photo and its title. A tap or an upward swipe on a page
 * is reported to the result listener.
 */
public class FeaturedEventsImageAdapter extends PagerAdapter {

    public interface FeaturedEventsImageAdapterClickListener {
        void onFeaturedEventsImageAdapterEventSwipeUp(Event event);

        void onFeaturedEventsImageAdapterEventClicked(Event event);
    }

    private final Context context;
    private final List<Event> events;
    private final ImageLoader imageLoader;
    private FeaturedEventsImageAdapterClickListener resultListener;

    /** A null list gives an empty adapter. */
    public FeaturedEventsImageAdapter(Context context, List<Event> events) {
        this.context = context;
        // Null becomes an empty list, so getCount and position lookups need no null checks.
        this.events = events == null ? Collections.<Event>emptyList() : events;
        this.imageLoader = new ImageLoader(context);
    }

    public void setResultListener(FeaturedEventsImageAdapterClickListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Event event = events.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.featured_events_item, container, false);
        ((TextView) page.findViewById(R.id.featured_event_title)).setText(event.getTitle());
        ImageView imageView = (ImageView) page.findViewById(R.id.featured_event_image);
        List<Image> photos = event.getPhotos();
        // An event with no photos, or whose first photo has no URL, keeps the layout's own image.
        if (photos != null && !photos.isEmpty() && photos.get(0).getURL() != null) {
            imageLoader.loadInto(photos.get(0).getURL(), imageView);
        }
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the detector receiving the rest of the gesture,
                // which it needs to see taps and flings.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (resultListener != null) {
                    resultListener.onFeaturedEventsImageAdapterEventClicked(event);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly vertical upward fling closes the gallery; sideways ones page.
                boolean up = velocityY < 0 && Math.abs(velocityY) > Math.abs(velocityX);
                // A fling with velocityY -800 and velocityX 300 counts as upward; one with -300
                // and 800 does not.
                if (up && resultListener != null) {
                    resultListener.onFeaturedEventsImageAdapterEventSwipeUp(event);
                }
                // This value becomes the touch listener's result for that event, so only an upward
                // fling is reported as handled.
                return up;
            }
        });
        page.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return detector.onTouchEvent(motionEvent);
            }
        });
        // The pager needs instantiateItem to add the view itself; destroyItem removes that same
        // view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as its key.
        return view == object;
    }
}
