/*
 * An attachment panel for a chat screen, with a row of buttons that switches between a photo
 * strip, a location map and a voice panel, and opens the camera or a file screen. Photos are read
 * in pages on a worker thread, each page starting from the date of the last photo already loaded.
 * Selecting photos swaps the gallery icon for a send icon, and sending passes the selected photos
 * to the listener held statically in TnAttachUtils. The location tab adds a map, starts a GPS
 * tracker whose fixes move the marker, and reverse-geocodes each camera move into the marker
 * title. Tapping the help text sends that address with the coordinates. Each handler first checks
 * its runtime permissions, and onRequestPermissionsResult calls the same handler again once
 * everything it asked for is granted.
 */
package com.ralmeren;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralerex.common.CallBack;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.view.sephiroth.widget.AbsHListView;
import com.bralerex.view.sephiroth.widget.AdapterView;
import com.bralerex.view.sephiroth.widget.HListView;
import com.ralmeren.file.TnFileExplorerActivity;
import com.ralmeren.gallery.TnDirectoryActivity;
import com.ralmeren.gallery.TnGalleryUtils;
import com.selrador.gallery.TnLinePhotoAdapter;
import com.selrador.gallery.TnPhoto;
import com.selrador.location.TnGPSTracker;
import com.selrador.location.TnGPSTrackerListener;
import com.selrador.location.TnGoogleServiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TnAttachFragment extends Fragment implements View.OnClickListener, CallBack, TnGPSTrackerListener {

    /**
     * Codes that tie a permission answer back to the handler that asked for it; the
     * activity-result codes (1001, 1002) are a separate set.
     */
    private static final int PERMISSION_RQ_PHOTO = 101;
    private static final int PERMISSION_RQ_FILE = 102;
    private static final int PERMISSION_RQ_LOCATION = 103;
    private static final int PERMISSION_RQ_CAMERA = 104;
    private static final int PERMISSION_RQ_VOICE = 105;
    /**
     * Used when the system location settings screen is opened, so onActivityResult can check
     * location access again on return.
     */
    private static final int REQUEST_SETTING_LOCATION = 1002;

    private View vPhoto;
    private View vLocation;
    private View vVoice;
    /**
     * A single button with two roles: it opens the directory screen while btnSendPhoto is hidden,
     * and sends the selected photos while it is shown.
     */
    private View btnAction;
    //view location
    private View vMap;
    /**
     * Disabled and showing a waiting text until a fix arrives on a ready map; after that a tap
     * sends the location.
     */
    private TextView tvLocationHelp;
    //view photo
    private HListView lvPhoto;
    //button
    private ImageView btnCamera;
    private ImageView btnPhoto;
    private ImageView btnFile;
    private ImageView btnLocation;
    private ImageView btnVoice;
    private ImageView btnSendPhoto;
    private ImageView btnGallery;
    //list data photo
    private List<TnPhoto> photos = new ArrayList<>();
    private TnLinePhotoAdapter linePhotoAdapter;
    /**
     * Set in onScroll before a page load starts and cleared on the UI thread after the page is
     * merged, so only one load runs at a time.
     */
    private boolean isLoadMore = false;
    /**
     * Number of photos whose selected flag is on. Only the 0 to 1 and 1 to 0 changes swap the
     * gallery and send icons, and a send resets it to 0.
     */
    private int numSelected;
    //gps
    private TnGPSTracker gpsTracker;
    private GoogleMap googleMap;
    private Marker myMarker;
    /**
     * Last GPS fix. It stays null until the first onUpdateLocation, and a tap on the help text
     * does nothing while it is null.
     */
    private LatLng myLatLng;
    private CameraPosition cameraPosition;
    /**
     * Name and path are stored before the camera opens, and kept in the saved state, because
     * onActivityResult only gets a result code and needs them to build the photo.
     */
    private String pictureTakeName;
    private String pictureTakePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen rebuilt while the camera was open gets back the picture it is waiting for.
        if (savedInstanceState != null) {
            pictureTakeName = savedInstanceState.getString("pictureTakeName");
            pictureTakePath = savedInstanceState.getString("pictureTakePath");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pictureTakeName", pictureTakeName);
        outState.putString("pictureTakePath", pictureTakePath);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_attach, null);
        vMap = view.findViewById(R.id.v_map);
        tvLocationHelp = (TextView) view.findViewById(R.id.tv_location_help);
        vPhoto = view.findViewById(R.id.v_photo);
        vLocation = view.findViewById(R.id.v_location);
        vVoice = view.findViewById(R.id.v_voice);
        lvPhoto = (HListView) view.findViewById(R.id.lv_photo);
        btnCamera = (ImageView) view.findViewById(R.id.btn_attach_camera);
        btnPhoto = (ImageView) view.findViewById(R.id.btn_attach_photo);
        btnFile = (ImageView) view.findViewById(R.id.btn_attach_file);
        btnLocation = (ImageView) view.findViewById(R.id.btn_attach_location);
        btnVoice = (ImageView) view.findViewById(R.id.btn_attach_voice);
        btnGallery = (ImageView) view.findViewById(R.id.btn_gallery);
        btnSendPhoto = (ImageView) view.findViewById(R.id.btn_send_photo);
        btnAction = view.findViewById(R.id.btn_action);
        btnCamera.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        btnFile.setOnClickListener(this);
        btnLocation.setOnClickListener(this);
        btnVoice.setOnClickListener(this);
        btnAction.setOnClickListener(this);
        tvLocationHelp.setOnClickListener(this);
        // Hiding these leaves only camera, photo and location reachable from the panel, though
        // their handlers stay wired in onClick.
        btnFile.setVisibility(View.GONE);
        btnVoice.setVisibility(View.GONE);

        lvPhoto.setOnScrollListener(new HListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A page loads only after the user scrolls past the first item and the last item
                // is in view. For example, with 20 items, first visible 15 and 5 visible, 15 + 5
                // >= 20 starts a load unless one is already running.
                if (firstVisibleItem > 0) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && !isLoadMore) {
                        isLoadMore = true;
                        getPhoto();
                    }
                }
            }
        });

        lvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Toggles the tapped photo and moves the count one step in the same direction,
                // then refreshes the adapter so the item redraws.
                boolean isSelect = !photos.get(position).isSelected();

                photos.get(position).setSelected(isSelect);
                if (isSelect) {
                    numSelected++;
                } else {
                    numSelected--;
                }
                linePhotoAdapter.setPhotos(photos);

                // Only the first selection animates. Choosing a second photo (count 2) leaves the
                // send icon as it is.
                if (isSelect && numSelected == 1) {
                    //zoom in and zoom out
                    final Animation zoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                    // The icons are swapped when the zoom-in ends, so the old icon shrinks away
                    // before the new one zooms out into view.
                    zoomIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //change icon gallery to icon send when have one photo selected
                            btnGallery.setVisibility(View.GONE);
                            btnSendPhoto.setVisibility(View.VISIBLE);
                            final Animation zoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);

                            btnSendPhoto.startAnimation(zoomOut);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    btnGallery.startAnimation(zoomIn);
                } else if (!isSelect && numSelected == 0) {
                    //zoom in and zoom out
                    final Animation zoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                    zoomIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //change icon send back to icon gallery when no photo is selected
                            btnSendPhoto.setVisibility(View.GONE);
                            btnGallery.setVisibility(View.VISIBLE);
                            final Animation zoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);

                            btnGallery.startAnimation(zoomOut);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    btnSendPhoto.startAnimation(zoomIn);
                }
            }
        });
        // The photo tab is shown by default, so storage permissions are asked for as soon as the
        // view is built.
        handlerAttachPhoto();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location updates so the tracker no longer reports to this fragment once it is
        // destroyed.
        if (gpsTracker != null) {
            gpsTracker.stopGPSTracker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denied permission cancels the retry, and so does an empty result array, which a
        // cancelled request gives (asking again while another request is open is cancelled again).
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        } else {
            return;
        }
        // Only these four codes retry. Each handler checks its permissions again itself, so a
        // retry never goes ahead without them.
        switch (requestCode) {
            case PERMISSION_RQ_PHOTO:
                handlerAttachPhoto();
                break;
            case PERMISSION_RQ_LOCATION:
                handlerAttachLocation();
                break;
            case PERMISSION_RQ_FILE:
                handlerAttachFile();
                break;
            case PERMISSION_RQ_CAMERA:
                handlerAttachCamera();
                break;
        }
    }

    /**
     * Only the first map is kept. Later calls, one per location tap, are ignored.
     */
    private void initMap(GoogleMap gMap) {
        if (googleMap == null) {
            googleMap = gMap;
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the tap, so the map neither opens the info window
                    // nor moves the camera to the marker on its own.
                    return true;
                }
            });
            // With gestures off, the camera moves only through onUpdateLocation, so each camera
            // change follows a new fix.
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // When no geocoder backend is present, the marker title stays empty and a send
                    // falls back to the unknown-location text.
                    if (Geocoder.isPresent()) {
                        // A new task runs for each camera change, and each result overwrites the
                        // marker title, so the last task to finish decides the address.
                        new GetAddressTask(getActivity()).execute(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    }
                }
            });
        }
    }


    /**
     * Loads one page of photos on a worker thread and merges it into the list on the UI thread.
     */
    private void getPhoto() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With nothing loaded yet, a fixed upper-bound string is the cursor; otherwise it
                // is the date of the last photo in the list.
                String minDate = "999999999999999999";
                if (photos != null && photos.size() > 0) {
                    minDate = photos.get(photos.size() - 1).getDate();
                }
                // The query runs here on the worker thread, off the UI thread.
                final List<TnPhoto> addPhotos = TnGalleryUtils.getListPhoto(minDate);
                final Activity activity = getActivity();
                // getActivity is null once the fragment is detached; the page is then dropped.
                if (activity == null) {
                    return;
                }

                // The list, the adapter and the list view can only be touched on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (photos != null) {
                            if (addPhotos != null && addPhotos.size() > 0) {
                                photos.addAll(addPhotos);
                            }
                            // The adapter is created with the first page, and later pages only
                            // refresh it with the grown list.
                            if (linePhotoAdapter == null) {
                                linePhotoAdapter = new TnLinePhotoAdapter(activity, photos);
                                lvPhoto.setAdapter(linePhotoAdapter);
                            } else {
                                linePhotoAdapter.setPhotos(photos);
                            }
                            // Cleared only after the merge, so onScroll can start the next page.
                            isLoadMore = false;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Turns a latitude and longitude into a one-line address for the marker title, trying the
     * geocoder up to three times.
     */
    public class GetAddressTask extends AsyncTask<Double, Void, String> {
        private Context mContext;
        /**
         * Attempt counter, kept per task, so every camera change gets its own three tries.
         */
        private int count = 0;

        public GetAddressTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Double... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            Double latitude = params[0];
            Double longitude = params[1];
            List<Address> addresses = null;
            // A success breaks out at once and an exception counts as one failed try. Two failures
            // then a success leave count at 2 with addresses set; three failures leave addresses
            // null, and the result is an empty string.
            while (count < 3) {
                try {
                    // Asks for one result, so only the nearest address is used.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    break;
                } catch (Exception e) {
                    count++;
                }
            }
            String address = "";
            if (addresses != null && addresses.size() > 0) {
                // getAddressLine returns null past the last line, so only the lines present are
                // joined by commas.
                String strAddress = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getAddressLine(1);
                String country = addresses.get(0).getAddressLine(2);
                address = strAddress != null ? strAddress : "";
                if (city != null) address += "," + city;
                if (country != null) address += "," + country;
            }
            // Empty when the geocoder gave nothing, which makes the send fall back to the
            // unknown-location text.
            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            // The marker exists only after a fix on a ready map; an address that arrives earlier
            // is discarded.
            if (myMarker != null) {
                myMarker.setTitle(address);
                // The info window is shown again so the new title is visible.
                myMarker.showInfoWindow();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // The camera wrote the image to the file given in EXTRA_OUTPUT, so the photo is
                // built from the saved name and path, not from the returned intent.
                if (resultCode == Activity.RESULT_OK) {
                    List<TnPhoto> photoSelected = new ArrayList<>();
                    TnPhoto tnPhoto = new TnPhoto();
                    tnPhoto.setName(pictureTakeName);
                    tnPhoto.setPath(pictureTakePath);
                    photoSelected.add(tnPhoto);
                    // A single photo goes to the same listener method that the gallery send uses.
                    TnAttachUtils.tnAttachListener.onAttachPhotoTeam(photoSelected);
                }
                break;
            case REQUEST_SETTING_LOCATION:
                // If location is still off after the settings screen, the same dialog is offered
                // again, so the user cycles until location is on or they cancel.
                if (TnGoogleServiceUtils.isLocationAccessAvailable()) {
                    vMap.setVisibility(View.VISIBLE);
                    if (gpsTracker != null) {
                        gpsTracker.stopGPSTracker();
                    }
                    // The old tracker is stopped first so only one tracker reports fixes.
                    gpsTracker = new TnGPSTracker(getActivity(), TnAttachFragment.this);
                } else {
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(R.string.location_help);
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTING_LOCATION);
                        }
                    });
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Each fix recentres the camera at zoom 15 and tilt 45; the marker is created on the first
        // fix and only moved after that.
        myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        cameraPosition = new CameraPosition.Builder().target(myLatLng).zoom(15).tilt(45).build();
        // A fix that arrives before the map is ready only updates myLatLng and the camera
        // position; the help text stays disabled until a fix arrives after the map.
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            if (myMarker == null) {
                myMarker = googleMap.addMarker(new MarkerOptions().position(myLatLng));
            }
            if (myMarker != null) {
                myMarker.setPosition(myLatLng);
                // Enabling the text here is what lets a tap on it send the location.
                tvLocationHelp.setText(R.string.click_to_send_location);
                tvLocationHelp.setTextColor(getResources().getColor(R.color.app_color));
                tvLocationHelp.setEnabled(true);
            }
        }
    }


    private static final int REQUEST_TAKE_PHOTO = 1001;

    /**
     * Asks for storage and camera permissions together on Android 6 and later; if any is missing
     * it requests them and returns, and the result callback calls this method again.
     */
    private void handlerAttachCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permissions.size() > 0) {
                String[] strPermission = permissions.toArray(new String[permissions.size()]);
                requestPermissions(strPermission, PERMISSION_RQ_CAMERA);
                return;
            }
        }

        //start camera now
        pictureTakeName = System.currentTimeMillis() + ".jpg";
        File f = new File(Utils.getAppSubDirectory(getActivity(),".picture_tmp"), pictureTakeName);
        pictureTakePath = f.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this file, not to the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Asks for storage permissions, then loads photos and shows the photo tab.
     */
    private void handlerAttachPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() > 0) {
                String[] strPermission = permissions.toArray(new String[permissions.size()]);
                requestPermissions(strPermission, PERMISSION_RQ_PHOTO);
                return;
            }
        }
        // Each call loads one more page onto the existing list, including when the tab is opened
        // again.
        getPhoto();
        // The icons ending in "_s" mark the selected tab and those ending in "_n" the others; each
        // tab handler sets all five icons.
        btnCamera.setImageResource(R.drawable.ic_attach_camera_n);
        btnPhoto.setImageResource(R.drawable.ic_attach_photo_s);
        btnFile.setImageResource(R.drawable.ic_attach_file_n);
        btnLocation.setImageResource(R.drawable.ic_attach_location_n);
        btnVoice.setImageResource(R.drawable.ic_attach_voice_n);
        vPhoto.setVisibility(View.VISIBLE);
        vLocation.setVisibility(View.GONE);
        vVoice.setVisibility(View.GONE);
    }

    /**
     * Needs the same storage permissions as the photo tab, then opens the file explorer screen.
     */
    private void handlerAttachFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() > 0) {
                String[] strPermission = permissions.toArray(new String[permissions.size()]);
                requestPermissions(strPermission, PERMISSION_RQ_FILE);
                return;
            }
        }
        startActivity(new Intent(getActivity(), TnFileExplorerActivity.class));

    }

    /**
     * Asks for fine location, adds the map, resets the help text and starts a GPS tracker, or
     * offers the location settings screen when location access is off.
     */
    public void handlerAttachLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissions.size() > 0) {
                String[] strPermission = permissions.toArray(new String[permissions.size()]);
                requestPermissions(strPermission, PERMISSION_RQ_LOCATION);
                return;
            }
        }
        //init map, added on the first tap only
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.v_map);
        // Null only before the first add, so later taps reuse the map fragment that is already
        // there.
        if (supportMapFragment == null) {
            supportMapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.v_map, supportMapFragment).commit();
        }
        // A map callback is requested on every tap, but initMap keeps only the first map.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                initMap(googleMap);
            }
        });
        btnCamera.setImageResource(R.drawable.ic_attach_camera_n);
        btnPhoto.setImageResource(R.drawable.ic_attach_photo_n);
        btnFile.setImageResource(R.drawable.ic_attach_file_n);
        btnLocation.setImageResource(R.drawable.ic_attach_location_s);
        btnVoice.setImageResource(R.drawable.ic_attach_voice_n);
        vPhoto.setVisibility(View.GONE);
        vLocation.setVisibility(View.VISIBLE);
        vVoice.setVisibility(View.GONE);
        //visible help text
        tvLocationHelp.setVisibility(View.VISIBLE);
        // The text is reset to waiting and disabled on each tap, until onUpdateLocation enables it
        // again.
        tvLocationHelp.setText(R.string.waiting_for_location);
        tvLocationHelp.setEnabled(false);
        tvLocationHelp.setTextColor(getResources().getColor(R.color.text_help));

        if (TnGoogleServiceUtils.isLocationAccessAvailable()) {
            vMap.setVisibility(View.VISIBLE);
            // The tracker of an earlier tap is stopped before its replacement starts.
            if (gpsTracker != null) {
                gpsTracker.stopGPSTracker();
            }
            gpsTracker = new TnGPSTracker(getActivity(), TnAttachFragment.this);
        } else {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.location_help);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTING_LOCATION);
                }
            });
            dialog.show();
        }
    }

    /**
     * Needs no permission; it only switches icons and panels.
     */
    private void handlerAttachVoice() {
        btnCamera.setImageResource(R.drawable.ic_attach_camera_n);
        btnPhoto.setImageResource(R.drawable.ic_attach_photo_n);
        btnFile.setImageResource(R.drawable.ic_attach_file_n);
        btnLocation.setImageResource(R.drawable.ic_attach_location_n);
        btnVoice.setImageResource(R.drawable.ic_attach_voice_s);
        vPhoto.setVisibility(View.GONE);
        vLocation.setVisibility(View.GONE);
        vVoice.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        // Dispatches clicks from the five tab buttons, the action button and the location help
        // text.
        switch (v.getId()) {
            case R.id.btn_attach_photo:
                handlerAttachPhoto();
                break;
            case R.id.btn_attach_camera:
                handlerAttachCamera();
                break;
            case R.id.btn_attach_location:
                handlerAttachLocation();
                break;
            case R.id.btn_attach_file:
                handlerAttachFile();
                break;
            case R.id.btn_attach_voice:
                handlerAttachVoice();
                break;
            case R.id.btn_action:
                // The visibility of the send icon shows whether any photo is selected, which
                // decides between opening the directory screen and sending.
                if (btnSendPhoto.getVisibility() == View.GONE) {
                    startActivity(new Intent(getActivity(), TnDirectoryActivity.class));
                } else {
                    if (TnAttachUtils.tnAttachListener != null && photos != null) {
                        //get list photo selected
                        List<TnPhoto> photoSelected = new ArrayList<>();
                        // Every selection is cleared while the selected photos are collected, so
                        // the strip and the counter return to none selected.
                        for (TnPhoto photo : photos) {
                            if (photo.isSelected()) {
                                photoSelected.add(photo);
                            }
                            photo.setSelected(false);
                        }
                        numSelected = 0;
                        btnSendPhoto.setVisibility(View.GONE);
                        btnGallery.setVisibility(View.VISIBLE);
                        // The adapter is refreshed before the listener runs, so the strip shows no
                        // selection when the send goes out.
                        linePhotoAdapter.setPhotos(photos);
                        TnAttachUtils.tnAttachListener.onAttachPhotoTeam(photoSelected);
                    }
                }
                break;
            case R.id.tv_location_help:
                if (TnAttachUtils.tnAttachListener != null && myLatLng != null) {
                    // The title comes from GetAddressTask; a null or empty title is replaced by
                    // the unknown-location text.
                    String address = myMarker.getTitle();
                    if (address == null || address.length() == 0) {
                        address = getString(R.string.unknow_location);
                    }
                    TnAttachUtils.tnAttachListener.onAttachLocationTeam(address, myLatLng.latitude, myLatLng.longitude);
                }
                break;
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... params) {

    }

    @Override
    public void end(Object[] params) {

    }

}
