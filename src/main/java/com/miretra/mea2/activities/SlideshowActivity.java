/*
 * Loads the app data, gathers the images into one list and cycles through them with a Handler.
 * showNextImage advances the index, passes the image URL to ImageLoader and posts itself again
 * after SLIDE_DURATION_MS. Each call first removes any pending slide, so a repeated call or a data
 * reload does not start a second timer. onDestroy removes it as well, so no slide fires after the
 * activity is gone. The static startActivity passes the portrait flag.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Banner;
import com.miretra.mea2.models.Image;
import com.miretra.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen slideshow of the festival's landing images, or of the banners' images when the
 * festival has none, each shown for a few seconds in turn. A tap closes it.
 */
public class SlideshowActivity extends Activity implements AppState.OnAppDataLoadedListener {
    private static final String TAG = SlideshowActivity.class.getCanonicalName();
    private static final String ALLOW_INITIAL_PORTRAIT_KEY = TAG + ".allowInitialPortraitOrientation";
    private static final long SLIDE_DURATION_MS = 5000;

    public static void startActivity(Activity parent, boolean allowInitialPortraitOrientation) {
        Intent intent = new Intent(parent, SlideshowActivity.class);
        intent.putExtra(ALLOW_INITIAL_PORTRAIT_KEY, allowInitialPortraitOrientation);
        parent.startActivity(intent);
    }

    private final Handler handler = new Handler();
    private final List<Image> images = new ArrayList<Image>();
    /**
     * Starts at -1 so the first advance shows image 0.
     */
    private int currentIndex = -1;
    private ImageView imageView;
    private ImageLoader loader;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            showNextImage();
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without leave to start in portrait, the slideshow turns to landscape.
        if (!getIntent().getBooleanExtra(ALLOW_INITIAL_PORTRAIT_KEY, true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.activity_slideshow);
        imageView = (ImageView) findViewById(R.id.slideshow_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loader = new ImageLoader(this);
        new AppState(this).loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // Cleared so that a second load replaces the list instead of growing it.
        images.clear();
        List<Image> landingImages = appData.getFestival().getLandingScreenBackgrounds();
        if (landingImages != null) {
            images.addAll(landingImages);
        }
        if (images.isEmpty()) {
            // Only the first image of each banner is used. Null banners and banners without images
            // are skipped.
            for (Banner banner : appData.getBanners(true)) {
                if (banner != null && banner.getImages() != null && !banner.getImages().isEmpty()) {
                    images.add(banner.getImages().get(0));
                }
            }
        }
        // Starts the cycle. With no images at all, nothing is loaded or scheduled.
        showNextImage();
    }

    private void showNextImage() {
        handler.removeCallbacks(nextSlide);
        if (!images.isEmpty()) {
            // Wraps around: with 3 images the index goes 0, 1, 2, 0. If a reload shrinks the list
            // to 2 while the index is 4, (4 + 1) % 2 gives 1, which is still in range.
            currentIndex = (currentIndex + 1) % images.size();
            loader.loadInto(images.get(currentIndex).getSafeURL(), imageView);
            handler.postDelayed(nextSlide, SLIDE_DURATION_MS);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(nextSlide);
        super.onDestroy();
    }
}
