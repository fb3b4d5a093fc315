/*
 * Reports whether location providers are enabled and whether Google Play services can be used. The
 * provider checks fetch a LocationManager from the static Common.context on every call, so that
 * context must be set first. Each isProviderEnabled call is wrapped so that an exception counts as
 * that provider being off.
 */
package com.selrador.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bralerex.common.Common;

public class TnGoogleServiceUtils {
	/**
	 * Returns true when the GPS provider, the network provider or both are enabled; returns false
	 * only when both report off or throw.
	 */
	public static boolean isLocationAccessAvailable() {
		LocationManager locationManager = null;
		boolean gps_enabled = false, network_enabled = false;
		if (locationManager == null)
			locationManager = (LocationManager) Common.context.getSystemService(Context.LOCATION_SERVICE);
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (gps_enabled || network_enabled)
			return true;
		else
			return false;
	}

	/**
	 * Checks the GPS provider alone; an exception counts as disabled.
	 */
	public static boolean isGPSProviderEnable() {
		LocationManager locationManager = null;
		boolean gps_enabled = false;
		if (locationManager == null)
			locationManager = (LocationManager) Common.context.getSystemService(Context.LOCATION_SERVICE);
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		return gps_enabled;
	}

	/**
	 * Checks the network provider alone; an exception counts as disabled.
	 */
	public static boolean isNetworkProviderEnable() {
		LocationManager locationManager = null;
		boolean network_enabled = false;
		if (locationManager == null)
			locationManager = (LocationManager) Common.context.getSystemService(Context.LOCATION_SERVICE);
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		return network_enabled;
	}

	/**
	 * Any result code other than ConnectionResult.SUCCESS, such as a missing or outdated services
	 * install, yields false with no further handling.
	 */
	public static boolean servicesConnected(Context context) {
		boolean isServicesAvailable = false;
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			isServicesAvailable = true;
		}
		return isServicesAvailable;
	}
}
