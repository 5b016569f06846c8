/*
 * Fetches an RSS feed over HTTP on AsyncTask's background thread and turns its items into
 * RssMessage objects. doInBackground opens the connection for the first URL given, checks the
 * status and passes the stream to parse, which walks the XML with a pull parser while holding at
 * most one message under construction.
 */
package com.miretra.mea2.rss;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.miretra.util.network.NetworkUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the RSS 2.0 feed at the given URL and parses its items. On failure the result is null
 * and lastError holds the cause.
 */
public class DownloadRssFeedTask extends AsyncTask<String, Void, List<RssMessage>> {
    private static final String TAG = DownloadRssFeedTask.class.getCanonicalName();

    protected Exception lastError;

    @Override
    protected List<RssMessage> doInBackground(String... urls) {
        try {
            // Only urls[0] is used; the address goes through NetworkUtils.serverUrl before the
            // connection is opened.
            HttpURLConnection connection = (HttpURLConnection) new URL(NetworkUtils.serverUrl(urls[0])).openConnection();
            try {
                // Any status but 200 becomes an IOException so that it takes the same logging path
                // as network errors.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + urls[0]);
                }
                return parse(connection.getInputStream());
            } finally {
                // Runs after parse has read the whole stream, so disconnecting cannot cut the
                // parse short; it also runs when the status check throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load the RSS feed " + urls[0], e);
            lastError = e;
            return null;
        }
    }

    /**
     * Reads the title, description, link and pubDate of each item; elements outside items are
     * skipped.
     */
    public static List<RssMessage> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser work it out from the XML declaration or the stream.
        parser.setInput(in, null);
        List<RssMessage> messages = new ArrayList<RssMessage>();
        RssMessage message = null;
        // Fixed to Locale.US so English day and month names parse on any device, e.g. "Tue, 10 Jun
        // 2003 04:00:00 +0000".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    message = new RssMessage();
                } else if (message != null) {
                    if ("title".equals(name)) {
                        message.setTitle(parser.nextText().trim());
                    } else if ("description".equals(name)) {
                        message.setDescription(parser.nextText().trim());
                    } else if ("link".equals(name)) {
                        message.setLink(parser.nextText().trim());
                    } else if ("pubDate".equals(name)) {
                        String date = parser.nextText().trim();
                        try {
                            message.setPubDate(dateFormat.parse(date));
                        } catch (ParseException e) {
                            // The item is still kept, with pubDate left null.
                            Log.w(TAG, "Unreadable pubDate " + date);
                        }
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && message != null) {
                // The message is added only on the closing item tag, and clearing it makes the
                // following tags outside items ignored.
                messages.add(message);
                message = null;
            }
        }
        return messages;
    }
}
