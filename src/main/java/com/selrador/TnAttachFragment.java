/*
 * Shows an attachment panel with a photo tab, a camera button and a location tab, and passes the
 * picked photos or the current location to the listener held in TnAttachUtils. Each tab handler
 * first checks runtime permissions on Android M and later. If any are missing it requests them and
 * returns, and onRequestPermissionsResult calls the same handler again once every permission is
 * granted. Gallery photos load in batches on a worker thread and are appended on the UI thread,
 * with the last loaded photo's date bounding the next batch. GPS updates from TnGPSTracker move
 * the map camera, and each camera change starts a reverse-geocode task whose text becomes the
 * marker title that is later sent with the coordinates.
 */
package com.selrador;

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
import com.selrador.file.TnFileExplorerActivity;
import com.selrador.gallery.TnDirectoryActivity;
import com.selrador.gallery.TnGalleryUtils;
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
	 * Reverse-geocodes params[0] as latitude and params[1] as longitude off the UI thread, then
	 * writes the text into the outer fragment's marker on the UI thread. It is an inner class so
	 * that onPostExecute can reach myMarker.
	 */
	public class GetAddressTask extends AsyncTask<Double, Void, String> 
	{
		private Context mContext;
		/**
		 * Counts failed attempts for this task only, and each camera change creates a new task, so
		 * the retry limit applies to each lookup separately.
		 */
		private int count = 0;
		public GetAddressTask(Context context) {
			mContext = context;
		}
		@Override
		protected String doInBackground(Double... params) {

			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			double latitude = params[0];
			double longitude = params[1];
			// Stays null if all three attempts throw, which leads to an empty result.
			List<Address> addresses = null;
			String addressText = "";
			// Retry the geocoder lookup up to three times on failure
	        while(count<3){
	        	try {
	        		// Asks for at most one address, so only the best match is used.
	        		addresses = geocoder.getFromLocation(latitude, longitude, 1);
	        		break;
	        	}catch (Exception e) {
	                count++ ;
				}
	        }
	        // getAddressLine returns null past the address's last line, so only the lines present
	        // are joined. For example, a one-line address gives "street".
	        if (addresses != null && addresses.size()>0) {
	        	String strAddress = addresses.get(0).getAddressLine(0);
	        	String city =  addresses.get(0).getAddressLine(1);
	        	String country =  addresses.get(0).getAddressLine(2);
	        	addressText = strAddress != null ? strAddress : "";
	        	if (city != null) addressText += "," + city;
	        	if (country != null) addressText += "," + country;
	        } 
            // An empty result is turned into the unknown-location text when the location is sent.
            return addressText;            
		}
		 
		@Override
		protected void onPostExecute(String address) {
			// The camera can move before the first GPS fix has created a marker; the address is
			// then dropped.
			if (myMarker!=null) {
				myMarker.setTitle(address);
				myMarker.showInfoWindow();	
			}			
		}
		
	}
	
	/**
	 * The PERMISSION_RQ codes go to requestPermissions and come back in
	 * onRequestPermissionsResult, while the REQUEST codes go to startActivityForResult and come
	 * back in onActivityResult.
	 */
	private static final int PERMISSION_RQ_FILE = 102;
	private static final int PERMISSION_RQ_LOCATION = 103;
	private static final int PERMISSION_RQ_PHOTO = 101;
	private static final int PERMISSION_RQ_VOICE = 105;
	private static final int REQUEST_SETTING_LOCATION = 1002;
	private static final int REQUEST_TAKE_PHOTO = 1001;
	private static final int PERMISSION_RQ_CAMERA = 104;
	
	private View vMap;
	private View vLocation;
	private View vVoice;

	private ImageView btnCamera;
	private ImageView btnPhoto;
	private ImageView btnFile;
	private ImageView btnLocation;
	private ImageView btnVoice;
	private View btnAction;
	private ImageView btnGallery;
	private ImageView btnSendPhoto;

	/**
	 * Photos are appended only on the UI thread, and the selected flags on these items are what
	 * numSelected counts.
	 */
	private List<TnPhoto> photos;
	private TnLinePhotoAdapter linePhotoAdapter;
	private HListView lvPhoto;
	private View vPhoto;
	/**
	 * True while a batch started from scrolling is pending; it is cleared on the UI thread once
	 * the batch is applied.
	 */
	private boolean isLoadMore = false;
	private TextView tvLocationHelp;
	private GoogleMap googleMap;
	/**
	 * Holds the last GPS fix and stays null until the first one arrives; the send action in
	 * onClick needs it to be set.
	 */
	private LatLng myLatLng;
	private Marker myMarker;
	private TnGPSTracker gpsTracker;
	private CameraPosition cameraPosition;
	/**
	 * Counts the selected photos; going from 0 to 1 swaps the gallery button for the send button,
	 * and going from 1 back to 0 swaps them back.
	 */
	private int numSelected;
	/**
	 * Set just before the camera is launched and read back in onActivityResult to build the
	 * captured photo.
	 */
	private String pictureTakeName;
	private String pictureTakePath;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photos = new ArrayList<TnPhoto>();
		// A screen rebuilt while the camera was open gets back the picture it is waiting for.
		if (savedInstanceState != null) {
			pictureTakeName = savedInstanceState.getString("pictureTakeName");
			pictureTakePath = savedInstanceState.getString("pictureTakePath");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pictureTakeName", pictureTakeName);
		outState.putString("pictureTakePath", pictureTakePath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_attach , null);

		vMap = view.findViewById(R.id.v_map);
		tvLocationHelp = (TextView)view.findViewById(R.id.tv_location_help);
		vPhoto = view.findViewById(R.id.v_photo);
		vLocation = view.findViewById(R.id.v_location);
		vVoice = view.findViewById(R.id.v_voice);
		lvPhoto =(HListView)view.findViewById(R.id.lv_photo);
		btnCamera = (ImageView)view.findViewById(R.id.btn_attach_camera);
		btnPhoto = (ImageView)view.findViewById(R.id.btn_attach_photo);
		btnFile = (ImageView)view.findViewById(R.id.btn_attach_file);
		btnLocation = (ImageView)view.findViewById(R.id.btn_attach_location);
		btnVoice = (ImageView)view.findViewById(R.id.btn_attach_voice);
		btnGallery = (ImageView)view.findViewById(R.id.btn_gallery);
		btnSendPhoto = (ImageView)view.findViewById(R.id.btn_send_photo);
		btnAction = view.findViewById(R.id.btn_action);
		btnCamera.setOnClickListener(this);
		btnPhoto.setOnClickListener(this);
		btnFile.setOnClickListener(this);
		btnLocation.setOnClickListener(this);
		btnVoice.setOnClickListener(this);
		btnAction.setOnClickListener(this);
		tvLocationHelp.setOnClickListener(this);
		// The file and voice buttons are hidden, so the file and voice tabs can't be opened from
		// the screen.
		btnFile.setVisibility(View.GONE);
		btnVoice.setVisibility(View.GONE);
		lvPhoto.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A load starts only once the user has scrolled past the first item and the last
				// item is visible. For example, with 20 items, the first visible at 15 and 5
				// visible, 15+5 >= 20 loads more, while a short list that fits whole at position 0
				// never does.
				if (firstVisibleItem>0 && firstVisibleItem+visibleItemCount>=totalItemCount) {
					if (!isLoadMore) {
						isLoadMore = true;
						getPhoto();
					}					
				}
				
			}
		});
		
		lvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Flips the tapped photo's selected flag and keeps numSelected in step with it.
				boolean isSelect =  false;
				if (!photos.get(position).isSelected()) {
					isSelect =  true;					
				}
				photos.get(position).setSelected(isSelect);
				if (isSelect == true) {
					numSelected++;
				}else {
					numSelected--;
				}
				// The adapter is handed the same list again so it redraws the new selection state.
				linePhotoAdapter.setPhotos(photos);
				// Only the 0-to-1 and 1-to-0 steps animate. Selecting A gives 1 and swaps the
				// buttons, selecting B gives 2 and changes nothing, and removing both gives 0 and
				// swaps them back.
				if (isSelect == true && numSelected == 1) {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							btnGallery.setVisibility(View.GONE);
							btnSendPhoto.setVisibility(View.VISIBLE);
							Animation zoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
							btnSendPhoto.startAnimation(zoomOut);
						}
					});
					// The send button is shown only after the gallery button's zoom-in ends, and
					// then it zooms out into view.
					btnGallery.startAnimation(animation);
				}else if (isSelect == false && numSelected == 0) {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							btnSendPhoto.setVisibility(View.GONE);
							btnGallery.setVisibility(View.VISIBLE);
							Animation zoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
							btnGallery.startAnimation(zoomOut);
						}
					});
					btnSendPhoto.startAnimation(animation);
				}

			}
		});
		// The panel opens on the photo tab, which either loads the first batch or asks for storage
		// permission.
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
		// Stops the most recent tracker so it sends no more location updates after the fragment is
		// gone.
		if (gpsTracker!=null) {
			gpsTracker.stopGPSTracker();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Any denied permission aborts, and so does an empty array, which the platform gives for a
		// cancelled request (asking again while another request is open is cancelled again).
		if (grantResults.length>0) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
		}else {
			return;
		}
		// Requests are made through this fragment, so the host activity hands the result back
		// here.
		switch (requestCode) {
		// Each case reruns its own handler, which checks the permissions again and now goes on to
		// its real work. PERMISSION_RQ_VOICE has no case here.
		case PERMISSION_RQ_FILE:
			handlerAttachFile();
			break;
		case PERMISSION_RQ_PHOTO:
			handlerAttachPhoto();
			break;
		case PERMISSION_RQ_LOCATION:
			handlerAttachLocation();
			break;
		case PERMISSION_RQ_CAMERA:
			handlerAttachCamera();
			break;
		}
	}

	/**
	 * Only the first map is kept. Each location tap asks the one SupportMapFragment again.
	 */
	private void initMap(GoogleMap gMap){
		if (googleMap==null) {
			googleMap = gMap;
			// Returning true consumes marker taps, so the map's default reaction to a tap does not
			// run.
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						return true;
					}
				});
			// With gestures off, only onUpdateLocation moves the camera, so the camera target
			// stays on the GPS fix.
			googleMap.getUiSettings().setAllGesturesEnabled(false);
			// Every camera change geocodes its target afresh, so the marker title follows the
			// latest camera position.
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition pos) {
					// When no geocoder is present the title is never set, and sending falls back
					// to the unknown-location text.
					if (Geocoder.isPresent()) {
						new GetAddressTask(getActivity()).execute(pos.target.latitude, pos.target.longitude);
					}
				}
			});
		}
	}

	private void getPhoto(){
		new Thread(new Runnable() {
			public void run() {
				// This fixed bound is used only when the list is empty, that is, for the first
				// batch.
				String minDate = "999999999999999999";
				if (photos!=null && photos.size()>0) {
					// Later batches are bounded by the date of the last photo already in the list.
					minDate = photos.get(photos.size()-1).getDate();
				}
				final List<TnPhoto> addPhotos =TnGalleryUtils.getListPhoto(minDate);
				// If the fragment has been detached while the query ran, the batch is discarded.
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (photos!=null) {
							// The batch joins the list here, on the UI thread that reads it.
							if (addPhotos!=null && addPhotos.size()>0) {
								photos.addAll(addPhotos);
							}
							// The adapter is created with the first batch and only given the list
							// on later batches.
							if (linePhotoAdapter==null) {
								linePhotoAdapter = new TnLinePhotoAdapter(activity, photos);
								lvPhoto.setAdapter(linePhotoAdapter);
							}else {
								linePhotoAdapter.setPhotos(photos);
							}
							isLoadMore = false;
						}
					}
				});
			}
		}).start();
	}

	

	/**
	 * The CallBack methods do nothing in this fragment.
	 */
	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
	}

	@Override
	public void end(Object[] params) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Coming back from location settings checks availability again; if it is still off, the
		// same prompt reopens the settings, so this repeats until the user enables location or
		// cancels.
		case REQUEST_SETTING_LOCATION:
			if (TnGoogleServiceUtils.isLocationAccessAvailable()) {
				vMap.setVisibility(View.VISIBLE);
				// Stops the previous tracker so that only one of them is running.
				if (gpsTracker!=null) {
					gpsTracker.stopGPSTracker();
				}
				gpsTracker = new TnGPSTracker(getActivity(), this);
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.location_help);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTING_LOCATION);
					}
				});
				builder.show();
			}
			break;
		case REQUEST_TAKE_PHOTO:
			// Only a confirmed capture is sent, as a one-item list built from the name and path
			// saved before launch.
			if (resultCode==getActivity().RESULT_OK) {
				List<TnPhoto> photoSelected = new ArrayList<TnPhoto>();
				TnPhoto tnPhoto = new TnPhoto();
				tnPhoto.setName(pictureTakeName);
				tnPhoto.setPath(pictureTakePath);
				photoSelected.add(tnPhoto);
				TnAttachUtils.tnAttachListener.onAttachPhoto(photoSelected);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onUpdateLocation(Location location) {
		// Each fix is stored even before the map is ready, but the map only follows it once
		// googleMap has been set by initMap.
		myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		// The camera zooms to level 15 with a 45-degree tilt on the fix.
		cameraPosition = new CameraPosition.Builder().target(myLatLng)
				.zoom(15)
				.tilt(45)
				.build();
		if (googleMap!=null) {
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			// The marker is created once and moved on every later fix.
			if (myMarker==null) {
				myMarker = googleMap.addMarker((new MarkerOptions()).position(myLatLng));
			}
			if (myMarker!=null) {
				myMarker.setPosition(myLatLng);
				// The help text becomes clickable only here, at which point the marker exists, so
				// the send action can read its title.
				tvLocationHelp.setText(R.string.click_to_send_location);
				tvLocationHelp.setTextColor(getResources().getColor(R.color.app_color));
				tvLocationHelp.setEnabled(true);
			}				
		}		
	}

	private void handlerAttachCamera()
	{
		// Only the missing permissions are collected. On versions before M the check is skipped,
		// because permissions there are granted at install time.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			List<String>  permissions = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.CAMERA);
			}
			if (permissions.size()>0) {
				String strPermission [] = permissions.toArray(new String[permissions.size()]);
				requestPermissions(strPermission, PERMISSION_RQ_CAMERA);
				return;
			}
		}
		// The file name comes from the current time in milliseconds, and the file lies in the
		// app's ".picture_tmp" subdirectory. The camera writes to this file through EXTRA_OUTPUT,
		// and the saved path is what onActivityResult reports.
		pictureTakeName = System.currentTimeMillis() + ".jpg";
		File pictureTakeFile = new File(Utils.getAppSubDirectory(getActivity(), ".picture_tmp"), pictureTakeName);
		pictureTakePath = pictureTakeFile.getPath();
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureTakeFile));
		startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
	}
	
	private void handlerAttachPhoto()
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			List<String>  permissions = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (permissions.size()>0) {
				String strPermission [] = permissions.toArray(new String[permissions.size()]);
				requestPermissions(strPermission, PERMISSION_RQ_PHOTO);
				return;
			}
		}
		// Each call appends the batch after the last loaded photo, so reopening the tab extends
		// the list rather than reloading it.
		getPhoto();
		// Only the active tab shows its "_s" icon, and all the others show "_n".
		btnCamera.setImageResource(R.drawable.ic_attach_camera_n);
		btnPhoto.setImageResource(R.drawable.ic_attach_photo_s);
		btnFile.setImageResource(R.drawable.ic_attach_file_n);
		btnLocation.setImageResource(R.drawable.ic_attach_location_n);
		btnVoice.setImageResource(R.drawable.ic_attach_voice_n);
		vPhoto.setVisibility(View.VISIBLE);
		vLocation.setVisibility(View.GONE);
		vVoice.setVisibility(View.GONE);

	}
	
	private void handlerAttachFile()
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			List<String>  permissions = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (permissions.size()>0) {
				String strPermission [] = permissions.toArray(new String[permissions.size()]);
				requestPermissions(strPermission, PERMISSION_RQ_FILE);
				return;
			}
		}
		// The file explorer is started without asking for a result, so nothing comes back to this
		// fragment from it.
		startActivity(new Intent(getActivity(), TnFileExplorerActivity.class));
	}

	
	public void handlerAttachLocation()
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			List<String>  permissions = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (permissions.size()>0) {
				String strPermission [] = permissions.toArray(new String[permissions.size()]);
				requestPermissions(strPermission, PERMISSION_RQ_LOCATION);
				return;
			}
		}
		// The map is added on the first tap only; later taps ask the same one again.
		SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.v_map);
		if (supportMapFragment == null) {
			supportMapFragment = new SupportMapFragment();
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.v_map, supportMapFragment)
					.commit();
		}

		// The callback runs once the map is ready; initMap ignores every call after the first.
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
		// Shows the waiting text and disables the help text until onUpdateLocation delivers a fix
		// and enables it again.
		tvLocationHelp.setVisibility(View.VISIBLE);
		tvLocationHelp.setText(R.string.waiting_for_location);
		tvLocationHelp.setEnabled(false);
		tvLocationHelp.setTextColor(getResources().getColor(R.color.text_help));
		// If location access is off, no tracker starts and the user is asked to open the location
		// settings, which return to onActivityResult.
		if (TnGoogleServiceUtils.isLocationAccessAvailable()) {
			vMap.setVisibility(View.VISIBLE);
			// The tracker of an earlier tap is stopped before its replacement starts.
			if (gpsTracker!=null) {
				gpsTracker.stopGPSTracker();
			}
			gpsTracker = new TnGPSTracker(getActivity(), this);
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.location_help);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTING_LOCATION);
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Only switches to the voice panel and its icons, with no permission check.
	 */
	private void handlerAttachVoice()
	{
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
				// This button has two roles: while the send button is hidden it opens the gallery
				// directory, and otherwise it sends the selection.
				if (btnSendPhoto.getVisibility()==View.GONE) {
					startActivity(new Intent(getActivity(), TnDirectoryActivity.class));
				}else {
					// The whole list is walked once. Selected photos are collected in list order
					// and every flag is cleared. The count and the buttons are then reset without
					// animation before the listener receives the selection.
					if (TnAttachUtils.tnAttachListener != null && photos!=null) {
						List<TnPhoto> photoSelected = new ArrayList<TnPhoto>();
						for (TnPhoto photo : photos) {
							if (photo.isSelected()) {
								photoSelected.add(photo);
							}
							photo.setSelected(false);
						}
						numSelected = 0;
						btnSendPhoto.setVisibility(View.GONE);
						btnGallery.setVisibility(View.VISIBLE);
						linePhotoAdapter.setPhotos(photos);
						TnAttachUtils.tnAttachListener.onAttachPhoto(photoSelected);
					}
				}
				break;
			case R.id.tv_location_help:
				// The marker title is the latest geocoded address, and an empty or missing title
				// is replaced by the unknown-location text.
				if (TnAttachUtils.tnAttachListener != null && myLatLng!=null) {
					String address = myMarker.getTitle();
					if (address==null || address.length()==0) {
						address = getString(R.string.unknow_location);
					}
					TnAttachUtils.tnAttachListener.onAttachLocation(address, myLatLng.latitude, myLatLng.longitude);
				}
				break;
			default:
				break;
		}
	}
}
