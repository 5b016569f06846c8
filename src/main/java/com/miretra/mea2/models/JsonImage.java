/*
 * Wraps an image's JSON record and derives URLs for it. The plain URL comes from the "url" key.
 * Resized variants are made by appending a "-WxH" suffix and the original extension. getSafeURL
 * reads the stored width and height. When either side exceeds 2048, it asks buildResizedURL for a
 * version capped on the side that overshoots more, and leaves the other side unspecified.
 */
package com.miretra.mea2.models;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class JsonImage extends AbstractJsonObject implements Image {

    public JsonImage(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public URL getURL() {
        return getURL("url");
    }

    @Override
    public URL getSafeURL() {
        URL url = getURL("url");

        final int maxBitmapWidth = 2048;
        final int maxBitmapHeight = 2048;

        final int w = getWidth();
        final int h = getHeight();

        // When both sides exceed the cap, the side with the larger overshoot is pinned. For
        // example, 4000x3000 overshoots by 1952 and 952, so the width is pinned and the URL gets
        // "-2048x_".
        if (w > maxBitmapWidth && h > maxBitmapHeight) {
            if (w - maxBitmapWidth > h - maxBitmapHeight) {
                url = buildResizedURL(url, maxBitmapWidth, -1);
            } else {
                url = buildResizedURL(url, -1, maxBitmapHeight);
            }
        } else if (w > maxBitmapWidth) {
            url = buildResizedURL(url, maxBitmapWidth, -1);
        } else if (h > maxBitmapHeight) {
            url = buildResizedURL(url, -1, maxBitmapHeight);
        }

        return url;
    }

    @Override
    public int getHeight() {
        return getInt("height");
    }

    @Override
    public int getWidth() {
        return getInt("width");
    }

    @Override
    public URL getResizedURL(int width, int height) {
        return buildResizedURL(getURL("url"), width, height);
    }

    /**
     * A suffix is added only to paths ending in .jpg, .jpeg, .png or .gif, compared
     * case-insensitively. Any other path, or a URL that fails to build, is returned unchanged. For
     * example, ".../a.png" with 2048 and -1 becomes ".../a.png-2048x_.png".
     */
    public static URL buildResizedURL(URL url, int width, int height) {
        if (url == null) {
            return null;
        }
        try {
            // -1 leaves that dimension unspecified ("_")
            String widthText = (width == -1 ? "_" : width + "");
            String heightText = (height == -1 ? "_" : height + "");
            // getFile includes any query string, so a URL with a query after the extension matches
            // no branch.
            String path = url.getFile().toLowerCase();
            if (path.endsWith(".jpg")) {
                url = new URL(url.toExternalForm() + "-" + widthText + "x" + heightText + ".jpg");
            } else if (path.endsWith(".jpeg")) {
                url = new URL(url.toExternalForm() + "-" + widthText + "x" + heightText + ".jpeg");
            } else if (path.endsWith(".png")) {
                url = new URL(url.toExternalForm() + "-" + widthText + "x" + heightText + ".png");
            } else if (path.endsWith(".gif")) {
                url = new URL(url.toExternalForm() + "-" + widthText + "x" + heightText + ".gif");
            }
        } catch (MalformedURLException e) {
        }

        return url;
    }
}
