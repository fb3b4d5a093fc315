/*
 * Shows and edits the signed-in user's own profile. On each resume it loads the contact for
 * Common.userId from ContactManager into the header and text fields, and it registers a logout
 * receiver that onPause removes. Rows open the name or mind editor, the sessions list, a logout
 * confirmation, or an avatar menu. Every avatar change goes through uploadAvatar. A gallery pick
 * arrives through the attach listener and a camera capture through onActivityResult; each is
 * compressed and uploaded, then its URL is stored locally and sent to the server. Removal skips
 * the upload.
 */
package com.bralerex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.common.BitmapUtils;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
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
import java.util.List;

public class InfoActivity extends CusAppCompatActivity implements View.OnClickListener, TnAttachListener {

    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private static final int REQUEST_TAKE_PHOTO = 1001;
    private ImageView imAvatar;
    private TextView tvPhone;
    private TextView tvName;
    private TextView tvStatus;
    private CollapsingToolbarLayout ctlLayout;
    private BroadcastReceiver logoutReceiver;
    /**
     * File path the camera is told to write to; set just before the capture starts, saved across
     * recreation and read when the result arrives.
     */
    private String pictureTakePath;

    /**
     * Own contact as last passed to fillData; null while ContactManager has none for
     * Common.userId.
     */
    private Contact mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so that a camera result delivered to a recreated screen still knows which
        // file to upload.
        if (savedInstanceState != null) pictureTakePath = savedInstanceState.getString("pictureTakePath");
        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.tb_appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctlLayout = findViewById(R.id.clt_layout);
        ctlLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar);
        ctlLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);

        tvPhone = findViewById(R.id.tv_phone);
        tvName = findViewById(R.id.tv_name);
        tvStatus = findViewById(R.id.tv_status);
        imAvatar = findViewById(R.id.im_toolbar);

        View btnPhone = findViewById(R.id.btn_phone);
        View btnName = findViewById(R.id.btn_name);
        View btnMind = findViewById(R.id.btn_mind);
        View btnBlockList = findViewById(R.id.btn_block);
        View btnSessionActive = findViewById(R.id.btn_session_active);
        final View btnLogout = findViewById(R.id.btn_logout);
        View btnNewChat = findViewById(R.id.btn_new_chat);

        btnPhone.setOnClickListener(this);
        btnName.setOnClickListener(this);
        btnMind.setOnClickListener(this);
        btnBlockList.setOnClickListener(this);
        btnSessionActive.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnNewChat.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes edits done in UpdateInfoActivity show on return.
        // Registering here and unregistering in onPause means the logout broadcast is only handled
        // while this screen is in the foreground.
        fillData(ContactManager.getInstance().getContact(Common.userId));
        registerBroadcastReceiver();
    }

    /**
     * Stores the argument even when it is null, so mContact becomes null when no contact is found.
     * The mind text is only replaced when non-empty, so an empty mind keeps the text shown before.
     */
    private void fillData(Contact mContact) {
        this.mContact = mContact;
        if (mContact != null) {
            ctlLayout.setTitle(mContact.getName());
            tvPhone.setText("+" + this.mContact.getPhoneNumber());
            tvName.setText(this.mContact.getName());

            if (this.mContact.getMind() != null && this.mContact.getMind().length() > 0) {
                tvStatus.setText(mContact.getMind());
            }

            Utils.loadAvatarBigContact(this, this.mContact.getUrlAvatar(), imAvatar);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_help:
                Utils.gotoSupportPage(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_name: {
                Intent intent = new Intent(getBaseContext(), UpdateInfoActivity.class);
                // The editor gets type 0 from the name row and type 1 from the mind row.
                intent.putExtra("type", 0);
                startActivity(intent);
            }
            break;
            case R.id.btn_mind: {
                Intent intent = new Intent(getBaseContext(), UpdateInfoActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
            break;
            case R.id.btn_session_active: {
                Intent intent = new Intent(getBaseContext(), SessionsActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.btn_logout: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // Reads mContact, which fillData set from ContactManager in onResume; it is null
                // while the own contact is not known yet.
                alertDialogBuilder.setMessage(getString(R.string.confirm_logout, mContact == null ? "" : "+" + mContact.getPhoneNumber()));
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The waiting dialog stays up until the logout receiver dismisses it.
                        showProgressDialog(R.string.waiting_for_logout, false);
                        // Sends the stored push registration id (empty string when none is stored)
                        // with the flag true, and only then the logout request.
                        SendPacketUtils.registerGCM(PrefUtils.getString(Constant.pref_gcm_register_id, ""), true);
                        SendPacketUtils.logout();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            break;
            // The new-chat row opens the avatar menu; list positions 0 to 3 match the four strings
            // in order: view, choose, take, remove.
            case R.id.btn_new_chat: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(new String[]{
                                getString(R.string.view_photo),
                                getString(R.string.choose_avatar),
                                getString(R.string.take_avatar),
                                getString(R.string.remove_avatar)
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                if (position == 0) {
                                    // Reads the contact fresh from ContactManager, so a
                                    // just-changed avatar URL is shown; without a stored contact
                                    // nothing opens.
                                    Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                                    if (myContact != null) {
                                        Intent intent1 = new Intent(InfoActivity.this, ViewPhotoActivity.class);
                                        intent1.putExtra("path", myContact.getUrlAvatar());
                                        startActivity(intent1);
                                    }
                                } else if (position == 1) {
                                    // The listener is registered before the picker opens so that
                                    // onAttachPhoto receives the chosen photo.
                                    TnAttachUtils.registerTnAttachListener(InfoActivity.this);
                                    Intent intent = new Intent(InfoActivity.this, TnDirectoryActivity.class);
                                    intent.putExtra("mode", TnDirectoryActivity.MODE_SELECT_ONE_PHOTO);
                                    startActivity(intent);
                                } else if (position == 2) {
                                    // The file is named after the current time in milliseconds,
                                    // e.g. 12345.jpg for a time of 12345, inside the app's
                                    // .picture_tmp subdirectory.
                                    File sdImageMainDirectory = new File(Utils.getAppSubDirectory(InfoActivity.this, ".picture_tmp"),
                                            System.currentTimeMillis() + ".jpg");
                                    // Stored before launching, since the camera result carries no
                                    // path and onActivityResult uploads from this field.
                                    pictureTakePath = sdImageMainDirectory.getPath();
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdImageMainDirectory));
                                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                                } else if (position == 3) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                                    builder.setMessage(R.string.remove_avatar_confirm);
                                    builder.setNegativeButton(R.string.cancel, null);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A null path makes uploadAvatar clear the avatar
                                            // instead of uploading.
                                            uploadAvatar(null);
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        });
                builder.show();
            }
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
        // Only the camera request is handled, and only on RESULT_OK; a cancelled capture uploads
        // nothing.
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    uploadAvatar(pictureTakePath);
                }
                break;
        }
    }

    @Override
    public void onAttachPhoto(List<TnPhoto> photos) {
        // Only the first photo is used; a null or empty list is ignored.
        if (photos != null && photos.size() > 0) {
            TnPhoto photo = photos.get(0);
            uploadAvatar(photo.getPath());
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

    /**
     * A null path clears the avatar locally and sends an empty URL to the server. Any other path
     * is compressed into a temporary file and uploaded, and the returned URL is applied in the
     * completion callback. Any exception is printed and swallowed, so the user gets no error here.
     */
    private void uploadAvatar(String path) {
        try {
            if (path == null) {
                Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                if (myContact != null) {
                    // Sets the thumb to null, which is the path value on this branch.
                    myContact.setAvatarThumb(path);
                    Common.db.updateContact(myContact);

                    fillData(myContact);
                }
                // The server is told to clear the avatar even when no local contact exists.
                SendPacketUtils.updateAvatar("");
            } else {
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(this, path);
                // getAndIncrement gives each upload its own message id; two uploads in a row take,
                // for example, 41 and then 42.
                UploadFileToServer uploadFileToServer = new UploadFileToServer(Common.msgId.getAndIncrement(), tmpPath, UploadFileToServer.TYPE_UPLOAD_AVATAR);
                uploadFileToServer.start(new UploadFileListener() {
                    @Override
                    public void onUploadFileComplete(final String url) {
                        // Switched to the UI thread because fillData changes views, which Android
                        // only allows on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a stored own contact, only the server is sent the new avatar.
                                Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                                if (myContact != null) {
                                    myContact.setAvatarThumb(url);
                                    Common.db.updateContact(myContact);

                                    fillData(myContact);
                                }
                                SendPacketUtils.updateAvatar(url);
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerBroadcastReceiver() {
        // Only broadcasts whose action equals the LOGOUT notification value reach the receiver.
        IntentFilter intentFilter = new IntentFilter(Notify.LOGOUT.getValue());
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes the logout wait dialog before leaving. FLAG_ACTIVITY_CLEAR_TOP means
                // that, if PokemonLoadLocationActivity is already in the task, the activities
                // above it are finished rather than another copy being stacked.
                dissmissProgressDialog();
                Intent intent2 = new Intent(getBaseContext(), PokemonLoadLocationActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, intentFilter);
    }

    /**
     * Pairs with the registration in onResume; removes the receiver created by the latest
     * registerBroadcastReceiver call.
     */
    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }
}
