/*
 * Shows a block of HTML in a WebView and links it to app state through a script bridge named MEA.
 * The static factory packs the title, the HTML, the optional ids and the button markup into the
 * arguments bundle, and onCreate unpacks them into fields. onCreateView loads the app data and
 * creates the shared appState, which the HTML builder and the bridge both read, so neither may run
 * before it. It then looks up the page or event, which gives the internal-link flag and the header
 * image, and builds the WebView. The WebView client sends clicked links to mail, phone, the image
 * viewer, other apps or the view itself, and it records survey completion when a loaded page title
 * matches a configured pattern.
 */
package com.miretra.mea2.activities.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.ImageDetailsActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.UserAuthData;
import com.miretra.mea2.models.UserData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.client.InitArgs;
import com.miretra.mea2.models.local.FavouriteEventsTable;
import com.miretra.util.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * Fragment to display HTML content provided with Bundle arguments (see {@link #newFragmentInstance(java.lang.String, java.lang.String, com.miretra.mea2.models.Page, com.miretra.mea2.models.Event, com.miretra.mea2.models.NewsItem, java.lang.String)}),
 * optionally associated with some page or event.
 */
@SuppressLint({"SetJavaScriptEnabled", "ValidFragment"})
public class WebViewFragment extends Fragment {
    // Serves both as the log tag and as the prefix of every bundle key below, so the keys are
    // namespaced by the WebViewClient class name rather than by this fragment's.
    private static final String TAG = WebViewClient.class.getCanonicalName();
    /**
     * Special string value, prepended to the header image link to mark it as an in-app clickable image.
     */
    private static final String IMAGE_MARKER = "image:";

    private static final String BUNDLE_KEY_TITLE = TAG + ".title";
    private static final String BUNDLE_KEY_DATA = TAG + ".data";
    private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";
    private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
    private static final String BUNDLE_KEY_NEWS_ITEM_ID = TAG + ".newsItemId";
    private static final String BUNDLE_KEY_BUTTON_HTML = TAG + ".buttonHTML";

    // Stays null when the fragment has no arguments; onCreate sets it to "" when arguments exist
    // but carry no title.
    private String title = null;
    private String data = null;

    /**
     * Associated page. <code>-1</code> denotes that no page is associated with current instance.
     */
    private long pageId = -1;
    // Like pageId, -1 means no event, and every check uses "> -1".
    private long eventId = -1;
    private long newsItemId = -1;
    // The factory stores this only when it is non-empty; the markup is appended right after the
    // main HTML data.
    private String buttonHTML;

    /**
     * If set, the fragment will open all URLs without using another browser app.
     */
    private boolean openUrlsInternally;
    // Substring searched for in the title of each finished page load; it is read from the festival
    // data in onCreateView.
    private String surveyFinishedHTMLPattern;
    // Delegates chat check-in info; survey completion is only tracked while this is non-null,
    // because its self page id serves as the user id.
    private DelegatesChatCheckInInfo checkInInfo;
    // Created in onCreateView; buildHTMLContent and the MEAJavascript methods dereference it, so
    // they depend on the view having been created.
    private AppState appState;

    // A null page, event or news item leaves its key absent, so onCreate keeps the -1 default;
    // buttonHTML is dropped when empty.
    public static WebViewFragment newFragmentInstance(String title, String data, Page page, Event event, NewsItem newsItem, String buttonHTML) {
        WebViewFragment f = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_DATA, data);
        if (page != null) {
            args.putLong(BUNDLE_KEY_PAGE_ID, page.getId());
        }
        if (event != null) {
            args.putLong(BUNDLE_KEY_EVENT_ID, event.getId());
        }
        if (newsItem != null) {
            args.putLong(BUNDLE_KEY_NEWS_ITEM_ID, newsItem.getId());
        }
        if (buttonHTML != null && !buttonHTML.isEmpty()) {
            args.putString(BUNDLE_KEY_BUTTON_HTML, buttonHTML);
        }
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Null when the fragment was built without the factory, in which case every field keeps
        // its default.
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey(BUNDLE_KEY_TITLE)) {
                title = b.getString(BUNDLE_KEY_TITLE);
            } else {
                title = "";
            }
            if (b.containsKey(BUNDLE_KEY_DATA)) {
                data = b.getString(BUNDLE_KEY_DATA);
            }
            if (b.containsKey(BUNDLE_KEY_PAGE_ID)) {
                pageId = b.getLong(BUNDLE_KEY_PAGE_ID, -1L);
            }
            if (b.containsKey(BUNDLE_KEY_EVENT_ID)) {
                eventId = b.getLong(BUNDLE_KEY_EVENT_ID, -1L);
            }
            if (b.containsKey(BUNDLE_KEY_NEWS_ITEM_ID)) {
                newsItemId = b.getLong(BUNDLE_KEY_NEWS_ITEM_ID, -1L);
            }
            if (b.containsKey(BUNDLE_KEY_BUTTON_HTML)) {
                buttonHTML = b.getString(BUNDLE_KEY_BUTTON_HTML);
            }
        }
    }

    /**
     * Builds full hypertext content for {@link WebView} from elements of current object.
     *
     * @param imageUrl Nullable URL of optional leading image hyperlink located on top of the page.
     * @return Full hypertext.
     */
    private String buildHTMLContent(URL imageUrl) {
        // Assembles the document in a fixed order: the zepto script, the optional header image
        // link, the data, the button markup, the suffix asset, and finally the MEA.init call,
        // which comes last so that everything before it is already in the page.
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title></title></head><body>");
        //prepend zepto
        sb.append("<script type=\"text/javascript\">\n");
        try {
            // If the asset cannot be read, the failure is logged and reported, and the page is
            // still built with an empty script element; the bytes are decoded with the platform
            // default charset.
            sb.append(new String(IOUtils.readFullBytes(getActivity().getAssets().open("zepto.min.js"))));
        } catch (IOException e) {
            Log.e(TAG, "Unable to load zepto.");
            Crashlytics.logException(e);
        }
        sb.append("</script>");

        String image = (imageUrl != null) ? imageUrl.toString() : null;
        if (image != null && !image.isEmpty()) {
            String imageElement = String.format("<center><a href=\"%2$s%1$s\"><img src=\"%1$s\" style=\"width:100%%;\"></a></center><br>", image,
                    IMAGE_MARKER);
            sb.append(imageElement);
        }
        // The raw HTML from the arguments; if it is null, StringBuilder appends the text "null".
        sb.append(data);

        if (buttonHTML != null) {
            sb.append(buttonHTML);
        }

        //append suffix code
        try {
            sb.append(new String(IOUtils.readFullBytes(getActivity().getAssets().open("suffix.html"))));
        } catch (IOException e) {
            Log.e(TAG, "Unable to load page append code.");
            Crashlytics.logException(e);
        }

        //suffix with initial script
        boolean favorited = false;

        // The page is checked before the event here; a missing user counts as not favourited, and
        // with neither id set the flag stays false.
        if (pageId > -1) {
            UserData ud = appState.getUser();
            favorited = ud != null && ud.isFavouritePage(pageId);
        } else if (eventId > -1) {
            favorited = appState.isFavouriteEvent(eventId);
        }

        //build args object for init function
        InitArgs argObject = new InitArgs();
        argObject.setFavorited(favorited);

        //pass user auth data when checked in to delegates chat
        UserAuthData lastAuthData = appState.getSavedUserAuthData(appState.getAppId());
        // User auth data is passed to the script only when saved auth exists and the check-in info
        // is present; the unfollowed event ids come from the saved auth and the favourite ids come
        // from the saved table, or null if there is none.
        if (lastAuthData != null) {
            DelegatesChatCheckInInfo info = appState.getDelegatesChatCheckInInfo();
            Set<Long> unfollowedEvents = lastAuthData.getUnfollowedEventLinkIds();
            if (info != null) {//delegates chat enabled
                UserAuthData authData = new UserAuthData();
                authData.setDelegatePageId(info.getSelfPageId());
                authData.setName(info.getPageTitle());
                authData.setUnfollowedEventLinkIds(unfollowedEvents);
                FavouriteEventsTable favouriteEvents = appState.getSavedFavouriteEventsData(appState.getAppId());
                authData.setFavouriteEvents(favouriteEvents == null ? null : favouriteEvents.getFavouriteEventIds());
                argObject.setUserAuth(authData);
            }
        }

        // The text returned by InitArgs.toString() is inserted verbatim as the argument of
        // MEA.init.
        String js = String.format("MEA.init(%s)", argObject.toString());
        sb.append("<script type=\"text/javascript\">\n");
        sb.append(js);
        sb.append("</script>");

        sb.append("</body></html>");

        return sb.toString();
    }

    private WebView buildWebView(URL imageUrl) {
        //build web view
        final WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Page scripts reach the MEAJavascript methods under the global name MEA; this requires
        // JavaScript to be enabled on the line above.
        webView.addJavascriptInterface(new MEAJavascript(), "MEA");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(new WebViewClient() {
            // Every branch returns true, so the WebView never follows a link on its own; in-view
            // navigation happens only through the explicit loadUrl calls below.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "Loading URL: " + url);

                //URLs of this host are ignored
                if (url.contains("virtual.eventvendor.example")) {
                    // Links containing this host are consumed and nothing is opened.
                    return true;
                }

                // mailto links go to an email app via ACTION_SENDTO; if no app can handle them,
                // the failure is only logged.
                if (MailTo.isMailTo(url)) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Could not find an app that handles email intents");
                    }

                    return true;
                }

                if (url.startsWith("callto:")) {
                    //check whether the device can make phone calls (tablet cannot)
                    final PackageManager packageManager = getActivity().getPackageManager();
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        // For example "callto:123" becomes "tel:123"; on devices without telephony
                        // the link is consumed with no action.
                        String telUrl = url.replace("callto:", "tel:");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telUrl));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Could not find an app that handles telephone intents");
                        }

                    }

                    return true;
                }

                // Schemes other than http and https never load inside the view: image-marked links
                // open the image viewer, and anything else is offered to other apps via
                // ACTION_VIEW.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    if (url.startsWith(IMAGE_MARKER)) {
                        //user clicked on image
                        try {
                            URL imageURL = new URL(url.substring(IMAGE_MARKER.length()));
                            ImageDetailsActivity.startActivity(getActivity(), getString(R.string.header_image_title), imageURL);
                        } catch (MalformedURLException mue) {
                        } catch (IndexOutOfBoundsException iobe) {
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Could not find an app that handles URL: " + url);
                        }
                    }

                    return true;
                }

                if (WebBrowserActivity.isGoogleDocsViewerUrl(url)) {//Google Docs viewer support
                    String googleDocsViewerUrl = WebBrowserActivity.buildGoogleDocsViewerUrl(url);

                    // The document is shown in the in-app browser activity, using this fragment's
                    // title.
                    WebBrowserActivity.startActivityForUrl(getActivity(), title, googleDocsViewerUrl);

                    return true;
                }

                if (openUrlsInternally) {
                    // The bridge is removed before a remote page is loaded into the same view, so
                    // that page gets no MEA binding.
                    view.removeJavascriptInterface("MEA");
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // Request code 0; if no browser app exists, the link falls back to loading
                        // inside the view, again without the bridge.
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException e) {
                        //could not find activity to handle intent, so open webview inside app
                        view.removeJavascriptInterface("MEA");
                        view.loadUrl(url);
                        Log.w(TAG, "Could not find a web browser app");
                    }
                }

                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // This is the loaded page's title, which shadows the fragment's title field.
                String title = webView.getTitle();
                if (title != null) {
                    if (surveyFinishedHTMLPattern != null && !surveyFinishedHTMLPattern.isEmpty()) {
                        //we need to know if this page is survey finished page
                        if (checkInInfo != null) {
                            // Tracking runs on every load whose title contains the pattern, so
                            // loading the finished page again records completion again.
                            if (title.contains(surveyFinishedHTMLPattern)) {
                                //survey finished page detected
                                long userId = checkInInfo.getSelfPageId();
                                Log.d(TAG, "Survey completion detected. User id=" + userId);

                                //record that user has finished the survey
                                appState.getStats().trackSurveyFinished(userId);
                                Log.d(TAG, "Survey completion stats are scheduled for sending. User id=" + userId);
                            }
                        }
                    }
                }
            }
        });
        // The touch listener below requests focus on ACTION_DOWN and ACTION_UP and returns false,
        // so the WebView still receives and handles every touch.
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        String htmlContent = buildHTMLContent(imageUrl);
        // With a null base URL the HTML is loaded as data, and relative links in it have nothing
        // to resolve against.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle bundle) {
        // A fresh AppState is created on every view creation; it must exist before buildWebView,
        // which reads it through buildHTMLContent.
        appState = new AppState(getActivity());
        AppData appData = appState.loadData();
        surveyFinishedHTMLPattern = appData.getFestival().getSurveyFinishedHTMLPattern();
        checkInInfo = appState.getDelegatesChatCheckInInfo();

        URL imageUrl = null;
        // The event takes precedence over the page here, while the favourite check in
        // buildHTMLContent looks at the page first.
        if (eventId > -1) {
            Event event = appData.findEventById(eventId);
            if (event != null) {
                // openUrlsInternally is set only when the page or event is found; otherwise it
                // keeps its previous value, which starts as false.
                openUrlsInternally = event.isInternal();
                imageUrl = getEventFirstImageUrl(event);
            }
        } else if (pageId > -1) {
            Page page = appData.findPageById(pageId);
            if (page != null) {
                openUrlsInternally = page.isInternal();
                imageUrl = getPageFirstImageUrl(page);
            }
        }

        return buildWebView(imageUrl);
    }

    // Prefers the profile image URL and otherwise uses the first photo; a null photo list is
    // caught as a NullPointerException and yields null, and a malformed profile URL is reported
    // and also yields null.
    private URL getPageFirstImageUrl(Page page) {
        URL imageUrl = null;
        try {
            //try to get page header image
            String headerURL = page.getProfileImageUrl();
            if (headerURL != null && !headerURL.isEmpty()) {
                imageUrl = new URL(headerURL);
            } else {
                List<Image> pagePhotos = page.getPhotos();
                imageUrl = (!pagePhotos.isEmpty()) ? pagePhotos.get(0).getSafeURL() : null;
            }
        } catch (NullPointerException npe) {
            //optional images list
        } catch (MalformedURLException mue) {
            //image url from web-side has invalid format
            Crashlytics.logException(mue);
        }

        return imageUrl;
    }

    // Returns the safe URL of the first photo, or null when the list is empty or null.
    private URL getEventFirstImageUrl(Event event) {
        URL imageUrl = null;

        try {
            List<Image> eventPhotos = event.getPhotos();
            imageUrl = (!eventPhotos.isEmpty()) ? eventPhotos.get(0).getSafeURL() : null;
        } catch (NullPointerException npe) {
            //optional images list
        }

        return imageUrl;
    }

    /**
     * Special class for Javascript bindings.
     */
    public class MEAJavascript {

        @JavascriptInterface
        public void setValue(String field, String value) {
            // Values are stored per page; without a page the value is dropped, but it is still
            // logged.
            if (pageId > -1) {
                appState.getUser().setPageValue(pageId, field, value);
            }

            Log.i(TAG, "Recording value " + value + " for " + field);
        }

        @JavascriptInterface
        public String getValue(String field) {
            // Returns "" when no page is associated.
            return (pageId > -1) ? appState.getUser().getPageValue(pageId, field) : "";
        }

        @JavascriptInterface
        public boolean synchronize() {
            boolean result = true;
            try {
                // Returns false without attempting a sync when there is no network; a
                // SynchronizeException also gives false, after it has been logged and reported.
                result = IOUtils.haveNetworkConnection(getActivity()) && appState.getUser().synchronize(true);
            } catch (SynchronizeException se) {
                Log.e(TAG, "Unable to sync user", se);
                Crashlytics.logException(se);
                result = false;
            }
            return result;
        }

        @JavascriptInterface
        public void reset() {
            // Clears the user's data regardless of whether a page is associated.
            appState.getUser().resetData();
        }
    }

}
