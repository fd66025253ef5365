/*
 * Fetches one restaurant logo off the main thread and stores it, keyed by restaurant id, in
 * RestaurantListView's shared list.
 */
package mobi.elrero.app;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashMap;

import mobi.elrero.app.util.ImageLoader;

/**
 * Downloads the logo at params[0] and adds it to the activity's restImageList under the
 * restaurant's id. A failed download adds a null bitmap, as a restaurant without a logo does.
 */
public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

	private RestaurantListView activity;
	private String restID;

	public BitmapDownloaderTask(RestaurantListView act, String id) {
		activity = act;
		restID = id;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = ImageLoader.downloadBitmap(params[0]);
		// A cancelled task adds nothing. Several tasks may add at once, hence the lock, and
		// entries land in the order downloads finish, not the order tasks start.
		if (!isCancelled()) {
			HashMap<String, Bitmap> imgMap = new HashMap<String, Bitmap>();
			imgMap.put(restID, bitmap);
			synchronized (activity.restImageList) {
				activity.restImageList.add(imgMap);
			}
		}
		return bitmap;
	}
}
