/*
 * Robolectric shadows that tests switch on through @Config. One ties the secure location setting
 * to the shadowed LocationManager; the other gives the Geocoder a fixed answer.
 */
package mobi.elrero.app;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The device as the app sees it where Robolectric's own shadows fall short (see
 * ../shared/ROBOLECTRIC.md).
 */
public class DeviceShadows {

	/** The location settings follow LocationManager's providers, as on a device. */
	@Implements(Settings.Secure.class)
	public static class LocationSettings extends ShadowSettings.ShadowSecure {
		@Implementation
		protected static boolean isLocationProviderEnabled(ContentResolver cr, String provider) {
			// The content resolver is ignored. The answer tracks whatever a test set with
			// setProviderEnabled, so code that reads the setting and code that asks
			// LocationManager agree.
			return ((LocationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(provider);
		}
	}

	/** A geocoder that knows one address: "Park Slope, Brooklyn". */
	@Implements(Geocoder.class)
	public static class KnownAddress {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			// Any other name, and any maxResults, gives an empty list rather than null.
			if (name.equals("Park Slope, Brooklyn")) {
				Address address = new Address(Locale.US);
				address.setLatitude(40.672);
				address.setLongitude(-73.977);
				found.add(address);
			}
			return found;
		}
	}
}
