/*
 * Shows a Google Map centred on the user's stored location, with a marker for the user and one for
 * each nearby contact. onCreate registers the local-broadcast receivers and creates the child
 * SupportMapFragment; onCreateView attaches it and waits for the map, and initMap sets up the map,
 * places the user's own marker and requests nearby users. When the nearby broadcast arrives,
 * displayNearbyUserOnMap removes the old markers in cusMarkers and draws one for each contact in
 * ContactManager. Location and info broadcasts move or refresh myMarker, and tapping a nearby
 * marker opens that contact's info.
 */
package com.bralerex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bralerex.common.Common;
import com.bralerex.common.Notify;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.model.CusMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapFragment extends CusFragment {
    // view
    private SupportMapFragment supportMapFragment;

    // data
    private GoogleMap googleMap;

    // receivers
    private BroadcastReceiver listNearByReceiver;
    private BroadcastReceiver updateLocationReceiver;
    private BroadcastReceiver updateInfoReceiver;

    /**
     * Holds only nearby-contact markers and is rebuilt in full on each nearby broadcast; the
     * user's own marker is kept separately in myMarker.
     */
    private List<CusMarker> cusMarkers = new ArrayList<>();
    /**
     * Null until initMap runs, which is why the receivers check it before moving or refreshing it.
     */
    private CusMarker myMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.registerBroadcastReciever();
        // Created once per fragment instance, so the same map fragment is reattached each time the
        // view is made again.
        this.supportMapFragment = new SupportMapFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterBroadcastReciever();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, null);

        // support fragment; replace keeps it once when the view is made again (back stack return)
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.v_map, this.supportMapFragment).commit();
        // This callback can come after every view creation; initMap's null check limits setup to
        // the first map received.
        this.supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                initMap(googleMap);
            }
        });

        return view;
    }

    private void initMap(GoogleMap googleMap) {
        // Later calls, such as after the view is rebuilt, are ignored, so googleMap stays the
        // first instance and setup runs only once.
        if (this.googleMap == null) {
            this.googleMap = googleMap;
            // set listener
            this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {

                    return true;
                }
            });

            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            this.googleMap.getUiSettings().setZoomControlsEnabled(true);

            // set center map
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(Common.lat, Common.lng))      // Sets the center of the map to location user
                    .zoom(9)                   // Sets the zoom
                    .tilt(45)                   // Sets the tilt of the camera
                    .build();                   // Creates a CameraPosition from the builder
            // Animates to Common.lat/Common.lng at zoom 9 with a 45 degree tilt.
            this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // own marker
            this.myMarker = new CusMarker();
            // The user's own contact is looked up by Common.userId; if it is missing, no own
            // marker is drawn and no nearby request is sent.
            Contact myContact = ContactManager.getInstance().getContact(Common.userId);
            if (myContact != null && this.googleMap != null) {
                // The contact's position is overwritten with the stored location before the marker
                // is built from it.
                myContact.setLat(Common.lat);
                myContact.setLng(Common.lng);

                this.myMarker.initMarker(getActivity(), this.googleMap, myContact);

                // Nearby markers are drawn later, when a GET_CONTACT_NEARBY broadcast reaches
                // listNearByReceiver.
                SendPacketUtils.pokemonGetNearbyUser(Common.lat, Common.lng);
            }

            // A map keeps one marker click listener, so this one supersedes the listener set
            // above.
            this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    for (CusMarker item : cusMarkers) {
                        // The match is on marker id; the own marker is never in cusMarkers, so
                        // tapping it finds nothing.
                        if (item.marker != null && item.marker.getId().equals(marker.getId())) {
                            Contact contact = item.contact;

                            Utils.viewInfo(getActivity(), contact.getUserId());

                            break;
                        }
                    }
                    // Returning true consumes the click, so the map's default handling (info
                    // window, camera move) does not run.
                    return true;
                }
            });
        }
    }

    public void displayAll() {

    }

    public void displayUser() {

    }

    public void displayGYM() {
        // Requests gyms near the stored location.
        SendPacketUtils.pokemonListGymNearby(Common.lat, Common.lng);
    }

    // ==================== START POST ========================= //
    private void registerBroadcastReciever() {
        this.listNearByReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // display on google map
                displayNearbyUserOnMap();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(listNearByReceiver, new IntentFilter(Notify.GET_CONTACT_NEARBY.getValue()));

        this.updateLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (myMarker != null) {
                    // The new position is read from Common, not from the intent's extras.
                    myMarker.setPosition(new LatLng(Common.lat, Common.lng));
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateLocationReceiver, new IntentFilter(Notify.UPDATE_LOCATION.getValue()));

        this.updateInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (myMarker != null) {
                    // The own contact is fetched again so the marker shows its latest info.
                    Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                    myMarker.updateInfo(myContact);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver, new IntentFilter(Notify.UPDATE_INFO.getValue()));
    }

    private void unregisterBroadcastReciever() {
        // Unregisters the same three receivers that registerBroadcastReciever registered in
        // onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listNearByReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateLocationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
    }

    private void displayNearbyUserOnMap() {
        // check
        if (googleMap != null) {
            Map<Long, Contact> nearbyMap = ContactManager.getInstance().getNearbyContacts();

            // remove old
            for (CusMarker item : cusMarkers) {
                if (item.marker != null)
                    item.marker.remove();
            }
            cusMarkers.clear();

            // add new
            for (Map.Entry<Long, Contact> item : nearbyMap.entrySet()) {
                Contact contact = item.getValue();

                CusMarker cusMarker = new CusMarker();
                cusMarker.initMarker(getActivity(), googleMap, contact);

                cusMarkers.add(cusMarker);
            }
        }
    }

    // ==================== END ========================= //
}
