/*
 * Callback handed each location update as an android.location.Location.
 */
package com.selrador.location;

import android.location.Location;

public interface TnGPSTrackerListener {
	void onUpdateLocation(Location location);
}
