/*
 * Shows the device's photo folders in a grid and hands the chosen photos to the attach listener.
 * Selection state is kept in public static fields rather than on the instance. onCreate resets
 * those fields, so a new session never starts with the previous folder or photos. On API level M
 * and later, loading waits for read-storage permission and is retried from the permission
 * callback.
 */
package com.ralmeren.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bralerex.activity.CusAppCompatActivity;
import com.bralerex.go.chat.R;
import com.ralmeren.TnAttachUtils;
import com.selrador.gallery.TnDirectory;
import com.selrador.gallery.TnPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TnDirectoryActivity extends CusAppCompatActivity {
    public static final int PERMISSION_RQ_READ_EXTERNAL_STORAGE = 101;
    public static int MODE_SELECT_MULTI_PHOTO = 0;
    public static int MODE_SELECT_ONE_PHOTO = 1;
    /**
     * Set in onCreate from the "mode" extra, defaulting to multi-select.
     */
    public static int mode = MODE_SELECT_MULTI_PHOTO;
    public static List<TnDirectory> directories = new ArrayList<>();
    public static TnDirectory directorySelected = null;
    /**
     * Holds the chosen photos, keyed by string. Its size decides the send button's visibility in
     * onResume, and its values are what the send button delivers.
     */
    public static Map<String, TnPhoto> photoSelected = new HashMap<>();
    /**
     * When this is set while the screen is in the background, the next onResume clears it and
     * closes the screen.
     */
    public static boolean isFinishAfterSendPhoto = false;

    private GridView gvGallery;
    private View btnSendPhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory);

        mode = getIntent().getIntExtra("mode", MODE_SELECT_MULTI_PHOTO);

        directories = new ArrayList<>();
        directorySelected = null;
        photoSelected = new HashMap<>();
        isFinishAfterSendPhoto = false;

        getSupportActionBar().setTitle(R.string.gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark)));

        gvGallery = findViewById(R.id.gv_galery);
        btnSendPhoto = findViewById(R.id.btn_send_photo);

        // Records the tapped folder in the static field before starting TnPhotoActivity, so the
        // value is already in place when that screen starts.
        gvGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                directorySelected = directories.get(position);
                startActivity(new Intent(TnDirectoryActivity.this, TnPhotoActivity.class));
            }
        });

        btnSendPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no attach listener registered, nothing happens and the screen stays open.
                // Otherwise the listener gets a new list copied from the map's values, in the
                // map's iteration order.
                if (TnAttachUtils.tnAttachListener != null && photoSelected != null) {
                    TnAttachUtils.tnAttachListener.onAttachPhotoTeam(new ArrayList<>(photoSelected.values()));
                    finish();
                }
            }
        });

        initPhoto();
    }

    /**
     * On API level M and later without read access, this asks for it and returns early. The grid
     * is filled only once access is held, either here or when called again from
     * onRequestPermissionsResult.
     */
    private void initPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permissions.size() > 0) {
                String [] strPermission = permissions.toArray(new String[permissions.size()]);
                ActivityCompat.requestPermissions(this, strPermission, PERMISSION_RQ_READ_EXTERNAL_STORAGE);
                return;
            }
        }

        directories = TnGalleryUtils.getAllPhoto();
        // No cursor from the media store gives no folders.
        if (directories == null) {
            directories = new ArrayList<>();
        }
        gvGallery.setAdapter(new TnDirectoryAdapter(this, directories));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission ends the callback without loading, which leaves the grid empty.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }

        switch (requestCode) {
            case PERMISSION_RQ_READ_EXTERNAL_STORAGE:
                initPhoto();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared first so the flag applies to one resume only.
        if (isFinishAfterSendPhoto) {
            isFinishAfterSendPhoto = false;
            finish();
        } else {
            if (photoSelected.size() == 0) {
                btnSendPhoto.setVisibility(View.GONE);
            } else {
                btnSendPhoto.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
