/*
 * Serves the app's globe.png from a local HttpServer on a free port. Only /logo.png answers 200
 * with the file; every other path gets a 404 with an empty body.
 */
package mobi.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mobi.elrero.app.util.ImageLoader;

/** ImageLoader and BitmapDownloaderTask on a 32 by 32 logo served from 127.0.0.1. */
@RunWith(AppTestRunner.class)
public class ImagesTest {

	HttpServer server;
	String logo, missing;

	@Before
	public void serve() throws Exception {
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/globe.png"));
		// Port 0 lets the system pick a free port, which is read back when building the URLs.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
			// A length of -1 sends no body. The 404 makes the client's getInputStream throw, so
			// downloadBitmap returns null for the missing URL.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? png : new byte[0]);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		logo = base + "/logo.png";
		missing = base + "/missing.png";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static boolean placeholder(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.no_logo;
	}

	@Test
	public void imageLoaderShowsThePlaceholderUntilTheImageLoads() throws Exception {
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
		ImageView failed = new ImageView(RuntimeEnvironment.getApplication());
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		loader.DisplayImage(missing, failed);
		loader.DisplayImage(logo, view);
		assertTrue(placeholder(view));
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds. The sleep gives the pool thread time, and idling the main
		// looper runs the posted setImageBitmap.
		while (placeholder(view) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// The failed download left its view on the placeholder.
		assertTrue(placeholder(failed));
		// Kept in memory: a second view gets the image at once.
		ImageView again = new ImageView(RuntimeEnvironment.getApplication());
		// This request is served from the cache and set before DisplayImage returns, with no
		// looper idling.
		loader.DisplayImage(logo, again);
		assertEquals(32, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void bitmapDownloaderTaskAddsTheLogoUnderTheRestaurantsId() throws Exception {
		// Built without setup, since only its restImageList field is used.
		RestaurantListView list = Robolectric.buildActivity(RestaurantListView.class).get();
		// get blocks until doInBackground has added its entry, for at most 10 seconds.
		new BitmapDownloaderTask(list, "7").execute(logo).get(10, TimeUnit.SECONDS);
		Bitmap bitmap = list.restImageList.get(0).get("7");
		assertEquals(32, bitmap.getWidth());
	}
}
