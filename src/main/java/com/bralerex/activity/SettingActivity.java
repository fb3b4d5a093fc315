/*
 * Lets the signed-in user edit their display name, search radius and avatar, and shows the app
 * version. The name and radius start from the stored own contact and from Common, are edited in
 * place, and are sent only on Done. Done saves a changed radius to Common and preferences before
 * sending both values to the server. A new avatar comes from the photo picker (through the
 * TnAttachListener callback) or the camera (through onActivityResult and the saved
 * pictureTakePath), and an avatar can also be removed; all three go through uploadAvatar, which
 * updates the local contact, the view and the server.
 */
package com.bralerex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralerex.common.BitmapUtils;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.UploadFileToServer;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.listener.UploadFileListener;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.selrador.TnAttachListener;
import com.selrador.TnAttachUtils;
import com.selrador.file.TnFile;
import com.selrador.gallery.TnDirectoryActivity;
import com.selrador.gallery.TnPhoto;
import com.selrador.sticker.TnSticker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends CusAppCompatActivity implements TnAttachListener{
    /**
     * Request code that onRequestPermissionsResult matches to reopen the camera once CAMERA is
     * granted.
     */
    public static final int PERMISSION_RQ_CAMERA = 101;

    /**
     * Request code for the camera intent; onActivityResult uploads pictureTakePath only for this
     * code and only with RESULT_OK.
     */
    private static final int REQUEST_TAKE_PHOTO = 1001;
    private ImageView imAvatar;
    private EditText etName;
    private TextView tvDistance;
    private AppCompatSeekBar sbDistance;
    /**
     * Created in onCreateOptionsMenu, which runs after onCreate, so it stays null until the menu
     * exists; checkEnableMenuDone depends on it.
     */
    private MenuItem menuDone;
    /**
     * Absolute path of the file the camera writes to; it is set just before the camera starts and
     * read when the camera's result returns.
     */
    private String pictureTakePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target when the activity was recreated while the camera app was in
        // front.
        if (savedInstanceState != null) pictureTakePath = savedInstanceState.getString("pictureTakePath");

        setContentView(R.layout.activity_setting);
        getSupportActionBar().setTitle(R.string.setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init view
        imAvatar = findViewById(R.id.im_avatar);
        etName = findViewById(R.id.et_name);

        // Get contact
        Contact myContact = ContactManager.getInstance().getContact(Common.userId);
        if (myContact != null) {
            fillData(myContact);
        }

        tvDistance = findViewById(R.id.tv_distance);
        sbDistance = findViewById(R.id.sb_distance);

        // Set info App
        int radius = Common.radius / 1000;
        sbDistance.setProgress(radius - 1);
        tvDistance.setText(radius + " km");

        TextView tvVersion = findViewById(R.id.tv_version);
        // A failed package lookup is only logged, and the version text keeps its layout value.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("Version: "+pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set listener
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checks whether Done should show after every edit, including one that clears
                // the field.
                checkEnableMenuDone();
            }
        });

        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Progress counts from 0, so the label adds one: progress 0 shows 1 km and
                // progress 9 shows 10 km.
                tvDistance.setText((progress + 1) + " km");
                checkEnableMenuDone();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        imAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                // The order of these items fixes the positions handled below: 0 view, 1 choose, 2
                // take, 3 remove.
                builder.setItems(new String[]{getString(R.string.view_photo), getString(R.string.choose_avatar),
                        getString(R.string.take_avatar), getString(R.string.remove_avatar)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        if (position == 0) {
                            // view avatar photo
                            Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                            if (myContact != null) {
                                Intent intent = new Intent(SettingActivity.this, ViewPhotoActivity.class);
                                // Opens the stored avatar URL; nothing happens when the own
                                // contact is missing.
                                intent.putExtra("path", myContact.getUrlAvatar());
                                startActivity(intent);
                            }
                        } else if (position == 1) {
                            // open choose images
                            TnAttachUtils.registerTnAttachListener(SettingActivity.this);
                            Intent intent = new Intent(SettingActivity.this, TnDirectoryActivity.class);
                            intent.putExtra("mode", TnDirectoryActivity.MODE_SELECT_ONE_PHOTO);
                            startActivity(intent);
                        } else if (position == 2) {
                            // open camera
                            hanlderOpenCamera();
                        } else if (position == 3) {
                            // remove avatar
                            android.support.v7.app.AlertDialog.Builder removeBuilder
                                    = new android.support.v7.app.AlertDialog.Builder(SettingActivity.this);

                            removeBuilder.setMessage(R.string.remove_avatar_confirm);
                            removeBuilder.setNegativeButton(R.string.cancel, null);
                            // The avatar is removed only on confirm; uploadAvatar with null clears
                            // it both locally and on the server.
                            removeBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    uploadAvatar(null);
                                }
                            });

                            removeBuilder.show();
                        }
                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.rateApp(SettingActivity.this);
            }
        });
    }

    /**
     * Done is hidden only when the trimmed name is empty. Any non-empty name shows it, whether or
     * not the name and radius differ from Common.
     */
    private void checkEnableMenuDone() {
        String name = etName.getText().toString().trim();
        int radius = (sbDistance.getProgress() + 1) * 1000;

        if (name.length() == 0) {
            menuDone.setVisible(false);
        } else if (name.equals(Common.name) && radius == Common.radius) {
            menuDone.setVisible(true);
        } else {
            menuDone.setVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        menuDone = menu.findItem(R.id.action_done);
        // Hidden at first; it appears after the first edit to the name or the seek bar.
        menuDone.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                // Check data change
                int newDistance = (sbDistance.getProgress() + 1) * 1000;
                // Only a changed radius sets Common.isRadiusChange and is written to preferences;
                // an unchanged one leaves both as they were.
                if (newDistance != Common.radius) {
                    Common.isRadiusChange = true;
                    Common.radius = newDistance;
                    PrefUtils.putInt(Constant.pref_radius, Common.radius);
                }

                // Update contact server
                SendPacketUtils.updatePokemonInfo(etName.getText().toString().trim(), newDistance);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every requested permission must be granted; a single denial returns without opening the
        // camera.
        if (grantResults.length > 0) {
            // If request is cancelled, the result arrays are empty.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        } else {
            // A cancelled request opens nothing and does not ask again.
            return;
        }

        switch (requestCode) {
            case PERMISSION_RQ_CAMERA:
                hanlderOpenCamera();
                break;
        }
    }

    /** The camera may outlive this screen, so its target path is kept for the recreated one. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pictureTakePath", pictureTakePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // A cancelled capture uploads nothing, and pictureTakePath keeps its value until
                // the next capture.
                if (resultCode == Activity.RESULT_OK) {
                    uploadAvatar(pictureTakePath);
                }
                break;
        }
    }

    private void hanlderOpenCamera() {
        // From Android 6.0 the CAMERA permission is checked at run time. When it is missing, it is
        // requested, and after a grant this method runs again from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if (permissions.size() > 0) {
                String[] strPermission = new String[permissions.size()];
                strPermission = permissions.toArray(strPermission);
                ActivityCompat.requestPermissions(this, strPermission, PERMISSION_RQ_CAMERA);
                return;
            }
        }

        File dir = Utils.getAppSubDirectory(this,  ".picture_tmp");
        // The file is named after the current time in milliseconds, so each capture gets its own
        // file in the .picture_tmp subdirectory.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // Stored before the camera starts because the result intent is not read for the file;
        // onActivityResult uploads from this path.
        pictureTakePath = file.getPath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);

    }

    /**
     * A null path removes the avatar: the contact's thumb is set to null and an empty string is
     * sent to the server. Any other path is compressed to a temporary file and uploaded, and the
     * contact, view and server are updated only when the upload reports its URL. Exceptions in
     * either branch are only logged.
     */
    private void uploadAvatar(final String path) {
        try {
            if (path == null) {
                // Update db
                Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                if (myContact != null) {
                    myContact.setAvatarThumb(path);
                    Common.db.updateContact(myContact);
                    fillData(myContact);
                }

                // Update server
                SendPacketUtils.updateAvatar("");
            } else {
                // compress bitmap and upload to server
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(SettingActivity.this, path);
                // Each upload takes the next value of the shared Common.msgId counter as its id.
                UploadFileToServer uploadFileToServer = new UploadFileToServer(Common.msgId.getAndIncrement(), tmpPath, UploadFileToServer.TYPE_UPLOAD_AVATAR);
                uploadFileToServer.start(new UploadFileListener() {
                    @Override
                    public void onUploadFileComplete(final String url) {
                        // The contact, view and packet updates are posted to the UI thread because
                        // fillData changes views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Update db, when the own contact is stored
                                Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                                if (myContact != null) {
                                    myContact.setAvatarThumb(url);
                                    Common.db.updateContact(myContact);
                                    fillData(myContact);
                                }

                                // Update server
                                SendPacketUtils.updateAvatar(url);
                            }
                        });

                    }
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Loads the avatar URL into imAvatar, with a default picture chosen from the user id, then
     * sets the name and puts the cursor after its last character.
     */
    private void fillData(Contact myContact) {
        // fill name + photo
        Utils.loadAvatarContact(SettingActivity.this, myContact.getUrlAvatar(), imAvatar, Utils.genAvatarDefaultId(myContact.getUserId()));
        etName.setText(myContact.getName());
        etName.setSelection(myContact.getName().length());
    }

    @Override
    public void onAttachPhoto(List<TnPhoto> photos) {
        // Only the first chosen photo is used; a null or empty list changes nothing.
        if (photos != null && photos.size() > 0) {
            // use first chosen photo as avatar
            uploadAvatar(photos.get(0).getPath());
        }
    }

    @Override
    public void onAttachLocation(String address, double lat, double lng) {

    }

    @Override
    public void onAttachFile(TnFile file) {

    }

    @Override
    public void onAttachAudio(TnFile file) {

    }

    @Override
    public void onAttachSticker(TnSticker sticker) {

    }
}
