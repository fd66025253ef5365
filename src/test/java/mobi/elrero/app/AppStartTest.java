/*
 * Finds the first screen the way the launcher does: the package manager's launch intent names the
 * activity class, which the test loads by name and runs through setup. It then checks that the
 * static MainFragment.web has loaded APP_URL and that it is an https address.
 */
package mobi.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher intent, with the restaurant server
 * stand-in running, and prints the page that the first screen's web view loads.
 */
@RunWith(AppTestRunner.class)
public class AppStartTest extends ServerTest {

	@Test
	public void launcherShowsTheStartPage() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("mobi.elrero.app");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so the fragment's web view
		// exists and has begun its first load before it is read.
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		String page = shadowOf(MainFragment.web).getLastLoadedUrl();
		System.out.println("First screen: " + activity.getClass().getSimpleName()
				+ ", its web view loads " + page);
		assertEquals(MainFragment.APP_URL, page);
		assertTrue(page.startsWith("https://"));
	}
}
