/*
 * Tracks the device location by registering as a listener with each enabled provider, GPS and
 * network. The location starts as the last one a provider knows, GPS first, and each update
 * replaces it. Updates keep coming until stopUsingGPS.
 */
package mobi.elrero.app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the device's location from the GPS provider, else the network provider, current while
 * it listens. stopUsingGPS ends the listening.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME = 60000; // ms between updates
	private static final float MIN_DISTANCE = 10; // meters between updates

	private LocationManager locationManager;
	private Location location = null;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With both providers enabled, both stay registered, and the network's last fix is used at
		// start only when GPS has none. Later, whichever provider reports last wins.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				if (location == null) {
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		}
	}

	/**
	 * True once a location is known.
	 */
	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * Call only once canGetLocation is true, since location stays null until some provider has a
	 * fix.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
