/*
 * A startup screen that waits for a location fix and a login before opening HomeActivity. A
 * 3-second timer and the GPS tracker each set a flag, and whichever finishes second calls
 * handlerTimeOut. That method goes straight on for a known user, or sends a login and waits for
 * the LOGIN broadcast. checkToNextActivity moves on only when both flags are set, and it clears
 * them before starting HomeActivity. The tracker is set up on each resume, after the location
 * permission check, and stopped on pause.
 */
package com.bralerex.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.selrador.location.TnGPSTracker;
import com.selrador.location.TnGPSTrackerListener;
import com.selrador.location.TnGoogleServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class PokemonLoadLocationActivity extends CusAppCompatActivity implements TnGPSTrackerListener {

    /**
     * Request codes that onRequestPermissionsResult switches on.
     */
    private static final int PERMISSION_RQ_LOCATION = 103;
    private static final int PERMISSION_RQ_READ_PHONE_STATE = 104;

    private View vLoadLocation1;
    private View vLoadLocation2;
    private View vLoadLocation3;
    private View btnOnGPS;

    private View vPokeball;
    private TextView tvSum;
    private TnGPSTracker gpsTracker;
    /** Set once the user denies the location permission, so a resume does not ask again at once. */
    private boolean isLocationDenied = false;

    private BroadcastReceiver loginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_location);
        vLoadLocation1 = findViewById(R.id.im_load_location_1);
        vLoadLocation2 = findViewById(R.id.im_load_location_2);
        vLoadLocation3 = findViewById(R.id.im_load_location_3);
        btnOnGPS = findViewById(R.id.btn_on_gps);
        vPokeball = findViewById(R.id.im_pokeball);
        tvSum = findViewById(R.id.tv_sum);
        btnOnGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // Keeps the screen up for at least 3 seconds; if a fix came in earlier, the flow goes on
        // when the timer fires.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isTimeOver = true;
                if (isDetectedLocation) {
                    handlerTimeOut();
                }
            }
        }, 3000);
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the location settings opened by btnOnGPS picks
        // up a newly enabled provider.
        initGPSTracker();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the screen is in the background; the next resume creates a
        // new tracker.
        if (gpsTracker != null) gpsTracker.stopGPSTracker();
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Only a fix that differs from the stored Common coordinates counts; a repeated fix at the
        // same spot changes nothing and does not mark the location as detected.
        if (Common.lat != location.getLatitude() || Common.lng != location.getLongitude()) {
            Common.lat = location.getLatitude();
            Common.lng = location.getLongitude();

            // Stored as strings in preferences, so the last known position is kept across runs.
            PrefUtils.putString(Constant.pref_lat, "" + Common.lat);
            PrefUtils.putString(Constant.pref_lng, "" + Common.lng);

            isDetectedLocation = true;

            if (isTimeOver) {
                handlerTimeOut();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission ends the flow here and is not asked for again. An empty result
        // array falls through and is treated as granted.
        if (grantResults.length > 0) {
            for (int i = 0; i<grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isLocationDenied = true;
                    return;
                }
            }
        }
        // Reached only when every result was granted, or when the array is empty.
        switch (requestCode) {
            case PERMISSION_RQ_LOCATION:
                initGPSTracker();
                break;
            case PERMISSION_RQ_READ_PHONE_STATE:
                handlerTimeOut();
                break;
            default:
                break;
        }
    }

    private void handlerTimeOut() {
        // A known user skips login. Otherwise a generated username logs in, once while its reply
        // is awaited, and a LOGIN broadcast with r 0 continues the flow.
        if (Common.userId > 0) {
            checkToNextActivity();
        } else if (!isSendLogin) {
            isSendLogin = true;
            // A generated username is used for the login, and is assigned to Common before the
            // request goes out.
            Common.username = Utils.genUuid(this);
            showProgressDialog(R.string.waiting_for_login);
            SendPacketUtils.pokemonLogin(Common.username, Utils.getDeviceName(),
                    Common.lat, Common.lng, Common.radius);
        }
    }

    /**
     * isDetectedLocation is set by a changed fix, isTimeOver by the 3-second timer, and
     * isSendLogin blocks a second login while one is pending.
     */
    private boolean isDetectedLocation = false;
    private boolean isTimeOver = false;
    private boolean isSendLogin = false;

    private void checkToNextActivity() {
        // Both conditions must hold. Resetting the flags keeps a later callback from starting
        // HomeActivity again, since the timer sets isTimeOver only once.
        if (isDetectedLocation && isTimeOver) {
            isDetectedLocation = false;
            isTimeOver = false;
            startActivity(new Intent(getBaseContext(), HomeActivity.class));
            finish();
        }
    }

    private void initGPSTracker() {
        // From M onward a missing fine-location permission is requested first, unless the user
        // denied it. The grant re-enters this method through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Only fine location is checked, so the list holds at most one permission.
            if (permissions.size() > 0) {
                String[] strPermission = permissions.toArray(new String[permissions.size()]);
                // After a denial, no request is made and no tracker is created, so the screen
                // waits with no way forward.
                if (!isLocationDenied) ActivityCompat.requestPermissions(this,
                        strPermission, PERMISSION_RQ_LOCATION);
                return;
            }
        }
        // Either starts tracking with the loading animation, or shows the button that opens
        // location settings.
        if (TnGoogleServiceUtils.isLocationAccessAvailable()) {
            btnOnGPS.setVisibility(View.GONE);
            tvSum.setVisibility(View.GONE);
            vPokeball.setVisibility(View.VISIBLE);
            // A tracker still running, as when a grant and the resume after it both come here, is
            // replaced.
            if (gpsTracker != null) gpsTracker.stopGPSTracker();
            gpsTracker = new TnGPSTracker(this, this);
            animationLoadLocation();
        } else {
            // Shows the settings button and hint text while location access is unavailable.
            btnOnGPS.setVisibility(View.VISIBLE);
            tvSum.setVisibility(View.VISIBLE);
            vPokeball.setVisibility(View.GONE);
        }
    }

    /**
     * Shows three rings with the same animation, one after another at 0, 800 and 1600 ms.
     */
    private void animationLoadLocation() {
        // INVISIBLE rather than GONE keeps the text's space in the layout while the rings play.
        tvSum.setVisibility(View.INVISIBLE);
        vLoadLocation1.setVisibility(View.GONE);
        vLoadLocation2.setVisibility(View.GONE);
        vLoadLocation3.setVisibility(View.GONE);
        vLoadLocation1.postDelayed(new Runnable() {
            @Override
            public void run() {
                vLoadLocation1.setVisibility(View.VISIBLE);
                Animation zoomIn1 = AnimationUtils.loadAnimation(PokemonLoadLocationActivity.this, R.anim.load_location_zoom_out);
                vLoadLocation1.startAnimation(zoomIn1);
            }
        }, 0);
        vLoadLocation2.postDelayed(new Runnable() {
            @Override
            public void run() {
                vLoadLocation2.setVisibility(View.VISIBLE);
                Animation zoomIn2 = AnimationUtils.loadAnimation(PokemonLoadLocationActivity.this, R.anim.load_location_zoom_out);
                vLoadLocation2.startAnimation(zoomIn2);
            }
        }, 800);
        vLoadLocation3.postDelayed(new Runnable() {
            @Override
            public void run() {
                vLoadLocation3.setVisibility(View.VISIBLE);
                Animation zoomIn3 = AnimationUtils.loadAnimation(PokemonLoadLocationActivity.this, R.anim.load_location_zoom_out);
                vLoadLocation3.startAnimation(zoomIn3);
            }
        }, 1600);
    }

    private void registerBroadcastReceiver() {
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without "r" defaults to 0 and counts as success. A failure closes the
                // waiting dialog, and the next location change logs in again.
                int r = intent.getIntExtra("r", 0);
                if (r == 0) {
                    checkToNextActivity();
                } else {
                    isSendLogin = false;
                    dissmissProgressDialog();
                }
            }
        };
        // Only in-process broadcasts with the LOGIN action reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                new IntentFilter(Notify.LOGIN.getValue()));
    }

    private void unregisterBroadcastReceiver() {
        // Pairs with the registration in onCreate, so login replies are handled for the whole life
        // of the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }
}
