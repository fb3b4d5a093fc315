/*
 * Shows a grid of on-device photo folders and sends the photos picked from them back through
 * TnAttachUtils.tnAttachListener. Selection state lives in public static fields, and onCreate
 * resets them on every launch. Tapping a folder stores it in directorySelected before opening
 * TnPhotoActivity. On Android 6 and later, photo loading waits for read-storage permission.
 * onResume either closes the screen when isFinishAfterSendPhoto is set or shows the send button
 * only while something is selected.
 */
package com.selrador.gallery;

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
import com.selrador.TnAttachUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TnDirectoryActivity extends CusAppCompatActivity {
    public static final int PERMISSION_RQ_READ_EXTERNAL_STORAGE = 101;

    public static int MODE_SELECT_MULTI_PHOTO = 0;
    public static int MODE_SELECT_ONE_PHOTO = 1;
    /**
     * Set from the intent's "mode" extra in onCreate; a missing extra falls back to multi-photo
     * mode.
     */
    public static int mode = MODE_SELECT_MULTI_PHOTO;

    public static List<TnDirectory> directories = new ArrayList<>();
    public static TnDirectory directorySelected = null;
    /**
     * At send time the values are copied into a new list, so their order follows the HashMap, not
     * the order in which photos were picked.
     */
    public static Map<String, TnPhoto> photoSelected = new HashMap<>();
    public static boolean isFinishAfterSendPhoto = false;

    private GridView gvGallery;
    private View btnSendPhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory);

        mode = getIntent().getIntExtra("mode", MODE_SELECT_MULTI_PHOTO);

        // Static state left over from a previous visit is cleared before anything on this screen
        // reads it.
        directories = new ArrayList<>();
        directorySelected = null;
        photoSelected = new HashMap<>();
        isFinishAfterSendPhoto = false;

        getSupportActionBar().setTitle(R.string.gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark)));

        gvGallery = findViewById(R.id.gv_galery);
        btnSendPhoto = findViewById(R.id.btn_send_photo);

        gvGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position indexes directories directly, which holds because the adapter
                // is given this same list.
                directorySelected = directories.get(i);

                startActivity(new Intent(TnDirectoryActivity.this,TnPhotoActivity.class));
            }
        });
        btnSendPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, tapping send does nothing and the screen stays open.
                if(TnAttachUtils.tnAttachListener != null && photoSelected != null) {
                    TnAttachUtils.tnAttachListener.onAttachPhoto(new ArrayList<TnPhoto>(photoSelected.values()));
                    finish();
                }
            }
        });

        initPhoto();
    }

    private void initPhoto() {
        // Below Android 6 the permission is granted at install time, so loading goes straight
        // ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permissions.size() > 0) {
                String[] strPermission = permissions.toArray(new String[permissions.size()]);
                ActivityCompat.requestPermissions(this, strPermission, PERMISSION_RQ_READ_EXTERNAL_STORAGE);
                // Loading resumes from onRequestPermissionsResult once the user answers.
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
        // Any denied permission ends here without loading, which leaves the grid empty.
        if(grantResults.length > 0) {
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
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before finishing so that a later resume does not act on it again.
        if(isFinishAfterSendPhoto) {
            isFinishAfterSendPhoto = false;
            finish();
        } else if(photoSelected.size() == 0){
            btnSendPhoto.setVisibility(View.GONE);
        } else {
            btnSendPhoto.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves the same as the back button.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
