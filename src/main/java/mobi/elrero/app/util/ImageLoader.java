/*
 * Shows remote images in ImageViews. DisplayImage answers from the in-memory cache at once;
 * otherwise it sets a placeholder and queues a download whose result is cached and then posted to
 * the main thread. The views map ties each view to its latest URL, so only the newest request may
 * set that view's image.
 */
package mobi.elrero.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.elrero.app.R;

/**
 * Loads images off the main thread and keeps them in memory by URL. A view shows the no_logo
 * placeholder while its image loads and when the load fails.
 */
public class ImageLoader {

	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The URL each view shows last, so that a recycled row does not get an older row's image.
	private Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three downloads run at once; further requests wait in the pool's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		views.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.no_logo);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = downloadBitmap(url);
				// A failed download caches nothing, so the view keeps the placeholder and a later
				// DisplayImage of the same URL tries again.
				if (loaded == null) {
					return;
				}
				cache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// Views may be touched only on the main thread. If the view was given
						// another URL meanwhile, this older image is dropped.
						if (url.equals(views.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns the decoded image at url, or null when it cannot be had.
	 */
	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each give up after 10 seconds, so a silent server ends in an
			// IOException and a null result.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				return BitmapFactory.decodeStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
