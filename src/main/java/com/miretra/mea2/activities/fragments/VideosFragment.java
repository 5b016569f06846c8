/*
 * Shows the videos of an event or a page as a WebView page of embedded players or thumbnail links,
 * ordered by weight. A factory method stores which event or page to use in the fragment arguments.
 * onActivityCreated starts an AppState data load, and onAppDataLoad picks and sorts the videos,
 * reads the festival's external-playback flag and renders them. onPause blanks the WebView and
 * onResume renders it again from the stored video list. buildHtmlContent chooses markup for each
 * video based on that flag and on the video URL's host.
 */
package com.miretra.mea2.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.VideoDetailsActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.OnlineVideo;
import com.miretra.mea2.models.Page;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideosFragment extends Fragment implements AppState.OnAppDataLoadedListener {
    private static final String TAG = ImagesFragment.class.getCanonicalName();
    /**
     * Only one of the two keys is set, depending on which factory method created the fragment.
     */
    private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
    private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";

    private View frame;
    /**
     * The videos and the flag are filled in by onAppDataLoad. videos stays null until data arrives
     * or when the event or page is not found.
     */
    private List<OnlineVideo> videos;
    private boolean playVidsExternally;

    public static VideosFragment newFragmentInstanceForEvent(long eventId) {
        VideosFragment instance = new VideosFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putLong(BUNDLE_KEY_EVENT_ID, eventId);
        instance.setArguments(fragmentArguments);
        return instance;
    }

    public static VideosFragment newFragmentInstanceForPage(long pageId) {
        VideosFragment instance = new VideosFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putLong(BUNDLE_KEY_PAGE_ID, pageId);
        instance.setArguments(fragmentArguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = inflater.inflate(R.layout.fragment_videos_grid, null);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadData reports back through onAppDataLoad, which fills the fields and calls
        // updateView.
        AppState appState = new AppState(getActivity());
        appState.loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        Bundle arguments = getArguments();
        // The event key is checked first. When the id is not found, videos keeps whatever value it
        // had before.
        if (arguments != null && arguments.containsKey(BUNDLE_KEY_EVENT_ID)) {
            long eventId = arguments.getLong(BUNDLE_KEY_EVENT_ID);
            Event event = appData.findEventById(eventId);
            if (event != null) {
                videos = event.getVideos();
            }
        } else if (arguments != null && arguments.containsKey(BUNDLE_KEY_PAGE_ID)) {
            long pageId = arguments.getLong(BUNDLE_KEY_PAGE_ID);
            Page page = appData.findPageById(pageId);
            if (page != null) {
                videos = page.getVideos();
            }
        }

        if (videos != null) {
            // Sorts ascending by weight, and videos with equal weight keep their relative order.
            Collections.sort(videos, new Comparator<OnlineVideo>() {
                @Override
                public int compare(OnlineVideo lhs, OnlineVideo rhs) {
                    return (lhs.getWeight() < rhs.getWeight()) ? -1 : (lhs.getWeight() > rhs.getWeight()) ? 1 : 0;
                }
            });
        }

        // When this flag is set, the page shows thumbnail links and taps are sent to
        // VideoDetailsActivity, not to embedded players.
        playVidsExternally = appData.getFestival().isAndroidLaunchVideosOutside();

        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is rebuilt here because onPause replaced it with an empty document.
        updateView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void updateView() {
        // With no videos, the empty message is shown and the WebView is hidden.
        if (videos != null && !videos.isEmpty()) {
            String htmlPage = buildHtmlContent(videos);

            WebView webView = getWebView();
            if (playVidsExternally) {
                // A tapped thumbnail opens its video in the video screen.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                        intent.putExtra(VideoDetailsActivity.URL_KEY, url);
                        intent.putExtra(VideoDetailsActivity.TITLE_KEY, String.valueOf(getActivity().getTitle()));
                        startActivity(intent);
                        // Returning true stops the WebView from loading the tapped URL itself,
                        // because VideoDetailsActivity shows it.
                        return true;
                    }
                });
            }
            // JavaScript and DOM storage are turned on for the embedded players. The settings are
            // applied again on every update.
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            // With a null base URL, the page has no origin of its own, and every player source in
            // it is an absolute URL.
            webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
        } else {
            frame.findViewById(R.id.videos_empty_text).setVisibility(View.VISIBLE);
            frame.findViewById(R.id.web_view).setVisibility(View.GONE);
        }
    }

    private WebView getWebView() {
        return (WebView) frame.findViewById(R.id.web_view);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "Tearing down VideoFragment");
        // While paused, the page is replaced with an empty document, so the embedded players are
        // removed.
        getWebView().loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
    }

    /**
     * Builds one HTML page with the chosen markup for each video, each followed by two line
     * breaks. External playback is checked first, and after that the URL host decides, in the
     * order Vimeo, IMDb, YouTube. For example, a youtube.com URL whose hash is h becomes an iframe
     * pointing at /embed/h. Videos with a null URL or an unmatched host are left out.
     */
    private String buildHtmlContent(List<OnlineVideo> videos) {
        StringBuilder content = new StringBuilder();
        content.append("<html><head><title></title></head><body>");
        for (OnlineVideo video : videos) {
            String pattern;
            // Stays null when no template matches, and then the video is skipped.
            String videoObject = null;
            URL url = video.getURL();
            if (url != null) {
                String strUrl = url.toString();
                if (playVidsExternally) {
                    pattern = "<a href=\"VIDEO_URL\" target=\"_blank\"><img src=\"THUMB_URL\" width=\"320\" height=\"240\" /></a>";
                    // Values are HTML-encoded before they go into an attribute, so quotes and
                    // ampersands can't break the markup. For example, "a&b" becomes "a&amp;b".
                    pattern = pattern.replace("VIDEO_URL", TextUtils.htmlEncode(video.getURL().toString()));
                    // The thumbnail URL is used as the image source of the link.
                    videoObject = pattern.replace("THUMB_URL", TextUtils.htmlEncode(video.getThumbURL().toString()));
                } else if (strUrl.contains("vimeo.com")) {
                    pattern = "<iframe src='http://player.vimeo.com/video/VIDEO_ID?title=0&amp;byline=0&amp;portrait=0' width='100%' height='100%' frameborder='0'></iframe>";
                    // Vimeo and YouTube embeds are built from the video's hash and not from its
                    // URL. IMDb embeds the full URL.
                    videoObject = pattern.replace("VIDEO_ID", TextUtils.htmlEncode(video.getHash()));
                } else if (strUrl.contains("imdb.com")) {
                    pattern = "<iframe src='VIDEO_URL' width='100%' height='100%' allowfullscreen='true' mozallowfullscreen='true' webkitallowfullscreen='true' frameborder='no' scrolling='no'></iframe>";
                    videoObject = pattern.replace("VIDEO_URL", TextUtils.htmlEncode(strUrl));
                } else if (strUrl.contains("youtube.com")) {
                    pattern = "<iframe type='text/html' width=' 100% ' height=' 100% ' src='http://www.youtube.com/embed/VIDEO_ID?autoplay=0' frameborder='0'></iframe>";
                    videoObject = pattern.replace("VIDEO_ID", TextUtils.htmlEncode(video.getHash()));
                }

                if (videoObject != null) {
                    content.append(videoObject);
                    content.append("<br><br>");
                }
            }
        }

        content.append("</body></html>");
        return content.toString();
    }
}
