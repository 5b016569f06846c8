/*
 * Rotates banner images from AppState in a view sized to a 640 by 110 ratio. Construction measures
 * the display and asks AppState for data; onAppDataLoad stores the banners, restores the rotation
 * position and creates the handler, updater and click listener. start activates the view and shows
 * the first displayable banner; each image load posts the next one after that banner's duration. A
 * start before data has loaded finds no banners and hides the view. Clicks on banners with http
 * actions are counted and opened in-app or in another app.
 */
package com.miretra.mea2.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.BannerDetailsActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Banner;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Counter;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.List;

/**
 * Displays banners from a specified location one after another at specific intervals.
 */
public class BannerView extends ImageView implements AppState.OnAppDataLoadedListener {

    //banner desired size, aspect ratio is 64 x 11
    private static final float UNSCALED_BANNER_WIDTH = 640;
    /**
     * Only the ratio is used: height = ceil(width * 110 / 640).
     */
    private static final float UNSCALED_BANNER_HEIGHT = 110;

    private static final String TAG = BannerView.class.getCanonicalName();

    private boolean active;
    /**
     * -1 means before the first banner, so the first increment in getNextBanner lands on 0.
     */
    private int currentIndex = -1;
    private Handler updateHandler;
    private Runnable bannerUpdater;
    private List<Banner> banners;
    private Banner currentBanner;
    private int desiredWidth;
    private int desiredHeight;
    private AppState appState;
    private ImageLoader imageLoader;
    private boolean isReverse;
    /**
     * Static, so it is shared by all BannerView instances and a newly created view resumes after
     * the banner any instance showed last.
     */
    private static long lastBannerId;

    public BannerView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setupBanner(context);
        }
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setupBanner(context);
        }
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            setupBanner(context);
        }
    }

    /**
     * Width takes an exact spec as given, caps desiredWidth under AT_MOST and otherwise uses
     * desiredWidth. Under AT_MOST the height is recomputed from that width, e.g. 320 gives
     * ceil(320 * 110 / 640) = 55, and the result overwrites desiredHeight for later passes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        //TODO: Use margins to calculate space we actually have
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            desiredHeight = (int) Math.ceil(width * UNSCALED_BANNER_HEIGHT / UNSCALED_BANNER_WIDTH);
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    public void start() {
        start(false);
    }

    /**
     * Only a call made while inactive has an effect, so changing the direction needs a stop first.
     */
    public void start(boolean isReverse) {
        if (!active) {
            active = true;
            this.isReverse = isReverse;
            showNextBanner();
        }
    }

    public void stop() {
        active = false;
        // updateHandler exists only after the first data load.
        if (updateHandler != null) {
            updateHandler.removeCallbacks(bannerUpdater);
        }
    }

    private void setupBanner(Context context) {
        imageLoader = new ImageLoader(context);
        setBackgroundColor(getResources().getColor(android.R.color.darker_gray));

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Landscape uses 60% of the display width: 1280 gives 768, then ceil(768 * 110 / 640) =
        // 132 high.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            desiredWidth = (int) (0.6 * display.getWidth());
        } else {
            desiredWidth = display.getWidth();
        }

        desiredHeight = (int) Math.ceil(desiredWidth * UNSCALED_BANNER_HEIGHT / UNSCALED_BANNER_WIDTH);
        Log.d(TAG, "Calculated banner dimensions: " + desiredWidth + " x " + desiredHeight);
        // Hidden until start shows a banner.
        setVisibility(INVISIBLE);
        active = false;

        appState = new AppState(context);
        // The view is the listener, so onAppDataLoad supplies the handler and click listener;
        // until then there is nothing to rotate or click.
        appState.loadData(this);
    }

    /**
     * Inactive leaves a blank invisible view; no displayable banner gives GONE, so the view takes
     * no layout space; otherwise the first image of the banner is loaded.
     */
    private void showNextBanner() {
        if (!active) {
            setImageDrawable(null);
            setVisibility(INVISIBLE);
        } else {
            currentBanner = getNextBanner();
            if (currentBanner == null) {
                setImageDrawable(null);
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                lastBannerId = currentBanner.getId();
                imageLoader.load(currentBanner.getImages().get(0).getSafeURL(), new ImageLoader.LoadListener() {
                    @Override
                    public void onLoaded(URL url, Bitmap bmp) {
                        if (bmp != null) {
                            appState.getStats().getCounter(Counter.Type.BANNER_SHOW, currentBanner.getId()).increment();
                            setImageDrawable(new BitmapDrawable(getContext().getResources(), bmp));
                        }
                        // The next banner is posted even when the bitmap is null, so a failed
                        // image ends after its duration without halting rotation; a duration of 5
                        // seconds gives 5000 ms, multiplied as a long.
                        updateHandler.removeCallbacks(bannerUpdater);
                        updateHandler.postDelayed(bannerUpdater, currentBanner.getDuration() * 1000L);
                    }
                });

                Integer backgroundColor = currentBanner.getBackgroundColor();
                // Full alpha is forced over the stored colour, so 0x336699 becomes 0xFF336699;
                // with no colour the background is white.
                setBackgroundColor(backgroundColor == null ? 0xFFFFFFFF : 0xFF000000 | backgroundColor);

            }
        }
    }

    /**
     * Each position is tried at most once, starting after currentIndex and wrapping; in reverse a
     * step maps to list index size-1-step. With 3 banners and currentIndex 2, forward tries
     * indexes 0, 1, 2, and reverse reads 2, 1, 0. Null and non-displayable banners are skipped,
     * and null means none fits.
     */
    private Banner getNextBanner() {
        if (banners != null && !banners.isEmpty()) {
            int localIndex = currentIndex;
            for (int i = 0; i < banners.size(); i++) {
                localIndex = ++localIndex % banners.size();
                Banner banner = banners.get(isReverse ? banners.size()-1-localIndex : localIndex);
                if (banner != null) {
                    if (isDisplayableOnThisScreen(banner)) {
                        currentIndex = localIndex;
                        return banner;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A banner fits if it is for everywhere, or for the home screen while no button was pressed
     * (-1), or if it lists the last pressed button.
     */
    private boolean isDisplayableOnThisScreen(Banner banner) {
        long lastButtonId = AppState.getLastButtonId();
        if (banner.isForEverywhere() || (lastButtonId == -1 && banner.isForHomeScreen())) {
            return true;
        }
        for (Button button : banner.getButtons()) {
            if (button.getId() == lastButtonId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empties the current list; the load callback then replaces it and the rotation position.
     */
    public void reload() {
        if (banners != null) {
            banners.clear();
        }
        appState.loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        banners = appData.getBanners(true);
        currentIndex = -1;

        // Restores currentIndex to the rotation position of the last shown banner (mirrored in
        // reverse, as getNextBanner reads it) so rotation continues after it; if that banner is
        // gone, lastBannerId is cleared to 0 so later loads skip the search.
        if (lastBannerId > 0) {
            for (int i = 0; i < banners.size(); i++) {
                Banner banner = banners.get(i);
                if (banner != null) {
                    if (banner.getId() == lastBannerId) {
                        currentIndex = isReverse ? banners.size()-1-i : i;
                        break;
                    }
                }
            }
            if (currentIndex < 0) {
                lastBannerId = 0;
            }
        }
        updateHandler = new Handler();

        // The Runnable is made once and reused, so removeCallbacks in stop and onLoaded matches
        // the one already posted.
        if (bannerUpdater == null) {
            bannerUpdater = new Runnable() {
                @Override
                public void run() {
                    showNextBanner();
                }
            };
        }

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBannerClicked();
            }
        });
    }

    /**
     * Acts only on actions longer than four characters that begin with http, counting one view
     * each time. Internal banners open in the app, viewer-type URLs in WebBrowserActivity and
     * others in BannerDetailsActivity; external ones go to any app that handles ACTION_VIEW, and a
     * missing handler is only logged.
     */
    private void onBannerClicked() {
        String action = currentBanner.getAction();
        if ((action != null) && (action.length() > 4) && (action.substring(0, 4).equals("http"))) {
            appState.getStats().getCounter(Counter.Type.BANNER_VIEW, currentBanner.getId()).increment();
            if (currentBanner.isInternal()) {
                if (WebBrowserActivity.isGoogleDocsViewerUrl(action)) {
                    String browserUrl = WebBrowserActivity.buildGoogleDocsViewerUrl(action);
                    Intent intent = new Intent(getContext(), WebBrowserActivity.class);
                    intent.putExtra("title", currentBanner.getTitle());
                    intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", browserUrl);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), BannerDetailsActivity.class);
                    intent.putExtra("com.miretra.mea2.activities.BannerDetailsActivity.title", currentBanner.getTitle());
                    intent.putExtra("com.miretra.mea2.activities.BannerDetailsActivity.url", action);
                    getContext().startActivity(intent);
                }
            } else {
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    getContext().startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Could not find an app that handles the URL: " + action);
                }
            }
        }
    }
}
