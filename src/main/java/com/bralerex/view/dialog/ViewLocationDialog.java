/*
 * Shows a map with one marker for a shared position. newInstance stores the position, marker title
 * and user id in the fragment arguments. onCreateView inflates the layout, adds a
 * SupportMapFragment into its v_map container and asks for the map asynchronously. Once the map is
 * ready, initMap reads the arguments back, places and labels the marker, moves the camera there
 * and sends marker taps to Utils.viewInfo.
 */
package com.bralerex.view.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map dialog with one marker at the given position, titled with the given text. Tapping the
 * marker opens the profile of the user who shared the position.
 */
public class ViewLocationDialog extends DialogFragment {

    /**
     * The values go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment; the keys must match the ones read in initMap.
     */
    public static ViewLocationDialog newInstance(double lat, double lng, String text, long userId) {
        ViewLocationDialog dialog = new ViewLocationDialog();
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lng", lng);
        args.putString("text", text);
        args.putLong("userId", userId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_view_location, container, false);
        SupportMapFragment supportMapFragment = new SupportMapFragment();
        // The map is a child fragment of this dialog, so it lives inside the v_map view of the
        // layout inflated above.
        getChildFragmentManager().beginTransaction().add(R.id.v_map, supportMapFragment).commit();
        // The map is not ready until getMapAsync calls back, so all map setup waits in initMap.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                initMap(googleMap);
            }
        });
        return view;
    }

    private void initMap(GoogleMap googleMap) {
        final Bundle args = getArguments();
        // A missing key reads as 0.0 from the Bundle, which would put the marker at latitude 0,
        // longitude 0.
        LatLng position = new LatLng(args.getDouble("lat"), args.getDouble("lng"));
        Marker marker = googleMap.addMarker(new MarkerOptions().position(position));
        marker.setTitle(args.getString("text"));
        // Opens the info window at once, so the title shows without a tap.
        marker.showInfoWindow();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(position).zoom(15).build()));
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Utils.viewInfo(getActivity(), args.getLong("userId"));
                // Returning true consumes the tap, so the map's default marker behaviour does not
                // run after the profile is opened.
                return true;
            }
        });
    }
}
