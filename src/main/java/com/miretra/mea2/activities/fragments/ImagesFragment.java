/*
 * Shows the photos of one event or one page as a grid of square, cropped thumbnails; which one is
 * set by an id that one of the two factory methods stores in the arguments. After the activity is
 * created, the fragment asks AppState for the app data. onAppDataLoad looks up the event or page,
 * copies its title and photo list into fields, and only then attaches the adapter, which reads the
 * photo list field directly. Tapping a cell opens the photo at that position under the same title.
 */
package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.ImageDetailsActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Page;
import com.miretra.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an event's or a page's photos in a grid. A tap opens the photo in ImageDetailsActivity.
 */
public class ImagesFragment extends Fragment implements AppState.OnAppDataLoadedListener {
    private static final String TAG = ImagesFragment.class.getCanonicalName();
    /**
     * Argument keys; exactly one is set, depending on which factory built the fragment.
     */
    private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
    private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";

    private GridView grid;
    private String title;
    /**
     * Starts empty so the adapter and the click handler have a list before the data loads; it is
     * then replaced by the event's or page's own list.
     */
    private List<Image> photos = new ArrayList<Image>();

    public static ImagesFragment newFragmentInstanceForEvent(long eventId) {
        ImagesFragment instance = new ImagesFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putLong(BUNDLE_KEY_EVENT_ID, eventId);
        instance.setArguments(fragmentArguments);
        return instance;
    }

    public static ImagesFragment newFragmentInstanceForPage(long pageId) {
        ImagesFragment instance = new ImagesFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putLong(BUNDLE_KEY_PAGE_ID, pageId);
        instance.setArguments(fragmentArguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frame = inflater.inflate(R.layout.fragment_images_grid, container, false);
        grid = (GridView) frame.findViewById(R.id.images_grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same photos list the adapter shows, so clicks and cells
                // stay in step.
                ImageDetailsActivity.startActivity(getActivity(), title, photos.get(position).getSafeURL());
            }
        });
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AppState(getActivity()).loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        Bundle arguments = getArguments();
        // Any fragment without the event key is treated as a page fragment.
        if (arguments.containsKey(BUNDLE_KEY_EVENT_ID)) {
            Event event = appData.findEventById(arguments.getLong(BUNDLE_KEY_EVENT_ID));
            // When the event or page is not found, the title and photos keep their previous
            // values, so the grid shows the previous list, which is empty on the first load.
            if (event != null) {
                title = event.getTitle();
                photos = event.getPhotos();
            }
        } else {
            Page page = appData.findPageById(arguments.getLong(BUNDLE_KEY_PAGE_ID));
            if (page != null) {
                title = page.getTitle();
                photos = page.getPhotos();
            }
        }
        // A new adapter on each load picks up the replaced photos list.
        grid.setAdapter(new PhotosAdapter());
    }

    private class PhotosAdapter extends BaseAdapter {
        /**
         * Created along with the adapter, so each data load gets a fresh loader.
         */
        private final ImageLoader imageLoader = new ImageLoader(getActivity(), true);

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; photo ids are not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; only new cells get the thumbnail size and the
            // crop.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                int size = getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_size);
                imageView = new ImageView(getActivity());
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            imageLoader.loadInto(photos.get(position).getSafeURL(), imageView);
            return imageView;
        }
    }
}
