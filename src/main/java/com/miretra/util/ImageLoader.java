package com.miretra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.miretra.mea2.models.Image;
import com.miretra.util.network.NetworkUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs on background threads and hands the bitmaps over on the main thread,
 * into an ImageView or to a LoadListener.
 */
public class ImageLoader {

	public interface LoadListener {
		/** bitmap is null when the image could not be loaded. */
		public void onLoaded(URL url, Bitmap bitmap);
	}

	private static final String TAG = ImageLoader.class.getCanonicalName();
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount();
				}
			};
	/** The URL last asked for each view, so that only the latest request fills it. */
	private static final Map<ImageView, URL> requests = new WeakHashMap<ImageView, URL>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final boolean useCache;

	public ImageLoader(Context context) {
		this(context, false);
	}

	/**
	 * @param useCache keep loaded bitmaps in memory and serve later requests for the same URL
	 * from there.
	 */
	public ImageLoader(Context context, boolean useCache) {
		this.useCache = useCache;
	}

	public void loadInto(URL url, ImageView view) {
		loadInto(url, view, null);
	}

	/** The progress view, if any, shows while the image loads. */
	public void loadInto(final URL url, final ImageView view, final View progress) {
		synchronized (requests) {
			requests.put(view, url);
		}
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		load(url, new LoadListener() {
			@Override
			public void onLoaded(URL loadedUrl, Bitmap bitmap) {
				synchronized (requests) {
					if (url == null || !url.equals(requests.get(view))) {
						return;
					}
					requests.remove(view);
				}
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
					// List rows hide the view until their image has come.
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void load(final URL url, final LoadListener listener) {
		Bitmap cached = (useCache && url != null) ? cache.get(url.toExternalForm()) : null;
		if (cached != null || url == null) {
			listener.onLoaded(url, cached);
			return;
		}
		if (Looper.myLooper() == null) {
			// A background task's thread: it waits for the image and gets it on its own thread.
			Bitmap bitmap = fetch(url);
			if (bitmap != null && useCache) {
				cache.put(url.toExternalForm(), bitmap);
			}
			listener.onLoaded(url, bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap != null && useCache) {
					cache.put(url.toExternalForm(), bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoaded(url, bitmap);
					}
				});
			}
		});
	}

	private static Bitmap fetch(URL url) {
		try {
			InputStream in = new URL(NetworkUtils.serverUrl(url.toExternalForm())).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to load image " + url + ": " + e);
			return null;
		}
	}

	/** The image whose size is closest to the screen's, in its current orientation. */
	public static Image findBestFit(List<Image> images, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return findBestFit(images, metrics.widthPixels, metrics.heightPixels);
	}

	/** The image whose width and height are closest to the given ones; null for no images. */
	public static Image findBestFit(List<Image> images, int width, int height) {
		Image best = null;
		long bestDistance = Long.MAX_VALUE;
		if (images != null) {
			for (Image image : images) {
				if (image != null) {
					long distance = Math.abs((long) image.getWidth() - width) + Math.abs((long) image.getHeight() - height);
					if (distance < bestDistance) {
						best = image;
						bestDistance = distance;
					}
				}
			}
		}
		return best;
	}
}
