/*
 * Registers itself with each enabled location provider and forwards every update to the listener.
 * The constructor also hands the first last known fix it finds to the listener at once.
 * stopGPSTracker ends all updates.
 */
package com.selrador.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the enabled GPS and network providers for updates and hands every fix to the listener, the
 * last known one first, until stopGPSTracker. The caller must hold the location permission.
 */
public class TnGPSTracker implements LocationListener {
	/**
	 * Updates are asked for at most once a minute and after a move of at least 10 metres.
	 */
	private static final long MIN_TIME_UPDATES = 60000;
	private static final float MIN_DISTANCE_UPDATES = 10;

	private LocationManager locationManager;
	private TnGPSTrackerListener listener;

	public TnGPSTracker(Context context, TnGPSTrackerListener listener) {
		this.listener = listener;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = null;
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
				// GPS is checked first, so its last fix wins over the network one when both exist.
				if (lastLocation == null) {
					lastLocation = locationManager.getLastKnownLocation(provider);
				}
			}
		}
		// With no enabled provider or no cached fix, the listener hears nothing until a real
		// update arrives.
		if (lastLocation != null) {
			listener.onUpdateLocation(lastLocation);
		}
	}

	public void stopGPSTracker() {
		// Removes this listener from every provider it was registered with.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onUpdateLocation(location);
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
