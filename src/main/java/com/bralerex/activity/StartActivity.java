/*
 * Runs the first screen. A new user signs in with Facebook, while an existing one (Common.userId
 * above zero) goes straight to the location step. After login, the Graph request supplies the
 * Facebook id and name, a LOGIN broadcast receiver is registered, and the GPS tracker starts once
 * the location permission and location access are both available. Each fix in onUpdateLocation is
 * stored in Common and preferences and then calls handlerLogin, which either opens HomeActivity or
 * sends the login packet; a LOGIN broadcast with r equal to 0 calls handlerLogin again. The
 * tracker is restarted on resume and stopped on pause.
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
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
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
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class StartActivity extends CusAppCompatActivity implements TnGPSTrackerListener {
    /**
     * Request code that routes the location permission result back into initGPSTracker.
     */
    private static final int PERMISSION_RQ_LOCATION = 103;

    private View tvWelcom;
    private View tvSum;
    private View tvSumGPS;
    private TextView btnGPS;
    private View vLocation;
    private View vLogin;
    private View vLoadLocation1;
    private View vLoadLocation2;
    private View vLoadLocation3;
    private EditText etName;
    private LoginButton btnNext;
    /**
     * Registered only after a Facebook profile arrives, so it stays null, and unregistering is
     * skipped, when no login happened on this screen.
     */
    private BroadcastReceiver loginReceiver;
    /**
     * Receives the LoginButton result through onActivityResult and hands it to the
     * FacebookCallback.
     */
    private CallbackManager callbackManager;
    /**
     * Replaced each time initGPSTracker finds location access available; onPause stops it.
     */
    private TnGPSTracker gpsTracker;
    /** Set once the user denies the location permission, so a resume does not ask again at once. */
    private boolean isLocationDenied = false;
    /**
     * Facebook id and name from the Graph response; optString leaves each one null when its field
     * is missing.
     */
    private String fbId;
    private String fbName;

    /**
     * Limits the login packet to one attempt per activity instance, however many fixes call
     * handlerLogin.
     */
    private boolean isSendLogin = false;

    /** HomeActivity is started at most once, whatever number of fixes and login replies arrive. */
    private boolean isStartHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // init view
        tvWelcom = findViewById(R.id.tv_welcome);
        tvSum = findViewById(R.id.tv_sum);
        tvSumGPS = findViewById(R.id.tv_sum_gps);
        etName = findViewById(R.id.et_name);
        btnNext = findViewById(R.id.btn_next);
        btnGPS = findViewById(R.id.btn_on_gps);
        vLoadLocation1 = findViewById(R.id.im_load_location_1);
        vLoadLocation2 = findViewById(R.id.im_load_location_2);
        vLoadLocation3 = findViewById(R.id.im_load_location_3);
        vLocation = findViewById(R.id.v_location);
        vLogin = findViewById(R.id.v_login);

        btnGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnGPS.setVisibility(View.GONE);
                tvSumGPS.setVisibility(View.GONE);
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        // facebook
        callbackManager = CallbackManager.Factory.create();
        // Asks Facebook for the public profile and friends list permissions at login.
        btnNext.setReadPermissions(Arrays.asList("public_profile", "user_friends"));
        btnNext.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Utils.log("+++++login facebook success");
                AccessToken accessToken = loginResult.getAccessToken();
                accessToken.getUserId();

                // The Graph me request runs asynchronously, so the login view changes only in
                // onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A failed request gives no object; the login button stays for
                                // another try.
                                if (object == null) return;
                                Utils.log("+++++graph request response: " + object.toString());
                                // Get facebook data from the JSON object
                                fbId = object.optString("id", null);
                                fbName = object.optString("name", null);

                                // Do login
                                registerBroadcastReceiver();
                                // Disabling the button and the name field blocks a second login
                                // while the location step runs.
                                btnNext.setEnabled(false);
                                etName.setEnabled(false);
                                removeViewLogin();
                            }

                        });
                Bundle parameters = new Bundle();
                // Only id and name are read from the response.
                parameters.putString("fields", "id, name, birthday, gender");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Utils.log("+++++login facebook cancel");

            }

            @Override
            public void onError(FacebookException exception) {
                Utils.log("+++++login facebook error");
            }
        });

        // A stored user id skips the login view; onResume then starts the location step because
        // vLocation is visible.
        if (Common.userId > 0) {
            vLocation.setVisibility(View.VISIBLE);
            vLogin.setVisibility(View.GONE);
        } else {
            vLocation.setVisibility(View.GONE);
            vLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the location step needs the tracker. This check also picks up a location source
        // turned on in system settings after btnGPS opened them.
        if (vLocation.getVisibility() ==  View.VISIBLE) {
            initGPSTracker();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop gps tracker
        if (gpsTracker != null) {
            // Stops fixes while the screen is hidden; onResume starts a new tracker.
            gpsTracker.stopGPSTracker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result never reaches the callback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A single denied permission sets isLocationDenied and returns. An empty result array
        // falls through and runs initGPSTracker again, which checks the permission afresh.
        if (grantResults.length > 0) {
            // If request is cancelled, the result arrays are empty.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isLocationDenied = true;
                    return;
                }
            }

        }

        switch (requestCode) {
            case PERMISSION_RQ_LOCATION:
                initGPSTracker();
                break;
        }
    }

    private void registerBroadcastReceiver() {
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing r counts as 0, the only value that continues to handlerLogin; any
                // other value is ignored.
                int r = intent.getIntExtra("r", 0);
                if (r == 0) {
                    handlerLogin();
                }
            }
        };
        // Local broadcasts stay inside the app process; the action string comes from Notify.LOGIN.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(loginReceiver, new IntentFilter(Notify.LOGIN.getValue()));
    }

    private void unregisterBroadcastReceiver() {
        // Skips unregistering when no receiver was ever registered.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        }
    }

    private void initGPSTracker() {
        // From Android 6.0 fine location is checked at run time; without it no tracker starts and
        // the method returns early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (permissions.size() > 0) {
                String[] strPermission = new String[permissions.size()];
                strPermission = permissions.toArray(strPermission);
                // Not asked again after a denial; a grant made in the system settings is found on
                // resume.
                if (!isLocationDenied) ActivityCompat.requestPermissions(this, strPermission, PERMISSION_RQ_LOCATION);
                return;
            }
        }

        // With location available, the location step shows without the GPS prompt and tracking
        // starts, in place of any tracker still running; otherwise the prompt is shown.
        if (TnGoogleServiceUtils.isLocationAccessAvailable()){
            vLocation.setVisibility(View.VISIBLE);
            btnGPS.setVisibility(View.GONE);
            tvSumGPS.setVisibility(View.GONE);

            if (gpsTracker != null) gpsTracker.stopGPSTracker();
            gpsTracker = new TnGPSTracker(this, this);
            animationLoadLocation();
        } else {
            addViewLocation();
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Store location
        Common.lat = location.getLatitude();
        Common.lng = location.getLongitude();

        PrefUtils.putString(Constant.pref_lat, "" + Common.lat);
        PrefUtils.putString(Constant.pref_lng, "" + Common.lng);

        // Do login
        handlerLogin();
    }

    private void handlerLogin() {
        // An existing user opens HomeActivity once, after 2000 ms, and finish() keeps Back from
        // returning here. Otherwise the login packet is sent once.
        if (isStartHome) {
            return;
        }
        if (Common.userId > 0) {
            isStartHome = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getBaseContext(), HomeActivity.class));
                    finish();
                }
            }, 2000);
        } else if (!isSendLogin) {
            isSendLogin = true;
            // The packet is sent only when at least one Facebook value is known. Otherwise
            // isSendLogin is already set, so no later fix sends it.
            if (fbName != null || fbId != null) {
                SendPacketUtils.pokemonLogin(fbId, fbName, Common.lat, Common.lng, Common.radius);
            }
        }
    }

    private void removeViewLogin() {
        // The welcome text and the login button slide out 50 ms apart, and the GPS step starts at
        // once without waiting for the animations.
        tvWelcom.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvWelcom.startAnimation(Utils.outToLeftAnimation());
            }
        }, 0);

        btnNext.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnNext.startAnimation(Utils.outToLeftAnimation());
            }
        }, 50);

        initGPSTracker();
    }

    private void addViewLocation() {
        vLocation.setVisibility(View.VISIBLE);
        // Shows the GPS hint at 300 ms and its button at 350 ms, both sliding in from the right.
        tvSumGPS.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvSumGPS.setVisibility(View.VISIBLE);
                tvSumGPS.startAnimation(Utils.inFromRightAnimation());
            }
        }, 300);

        btnGPS.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnGPS.setVisibility(View.VISIBLE);
                btnGPS.startAnimation(Utils.inFromRightAnimation());
            }
        }, 350);
    }

    /**
     * Hides the three markers, then reveals them at 0, 800 and 1600 ms, each with the
     * load_location_zoom_out animation, so they appear one after another.
     */
    private void animationLoadLocation() {
        vLoadLocation1.setVisibility(View.INVISIBLE);
        vLoadLocation2.setVisibility(View.INVISIBLE);
        vLoadLocation3.setVisibility(View.INVISIBLE);

        vLoadLocation1.postDelayed(new Runnable() {
            @Override
            public void run() {
                vLoadLocation1.setVisibility(View.VISIBLE);
                Animation zoomIn = AnimationUtils.loadAnimation(StartActivity.this, R.anim.load_location_zoom_out);
                vLoadLocation1.startAnimation(zoomIn);
            }
        }, 0);

        vLoadLocation2.postDelayed(new Runnable() {
            @Override
            public void run() {
                vLoadLocation2.setVisibility(View.VISIBLE);
                Animation zoomIn = AnimationUtils.loadAnimation(StartActivity.this, R.anim.load_location_zoom_out);
                vLoadLocation2.startAnimation(zoomIn);
            }
        }, 800);

        vLoadLocation3.postDelayed(new Runnable() {
            @Override
            public void run() {
                vLoadLocation3.setVisibility(View.VISIBLE);
                Animation zoomIn = AnimationUtils.loadAnimation(StartActivity.this, R.anim.load_location_zoom_out);
                vLoadLocation3.startAnimation(zoomIn);
            }
        }, 1600);
    }
}
