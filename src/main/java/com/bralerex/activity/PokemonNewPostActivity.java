/*
 * Composes a post from the user's text and an optional single photo, then stores it as a temporary
 * post and sends it to the server. The post button stays hidden until the trimmed text is
 * non-empty. Attaching goes through a gallery activity that reports back to onAttachPhoto, which
 * compresses a copy of the photo, records its pixel size and shows a preview. sendNewPost builds
 * the Post from that state plus the user, location and team values in Common, picks its type,
 * sends it by packet or by file upload, notifies listeners and closes the screen. Started with
 * isCreateGym = 1, the screen is titled for creating a gym and the post is typed as a gym post.
 */
package com.bralerex.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.common.BitmapUtils;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.UploadFileToServer;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Post;
import com.selrador.TnAttachListener;
import com.selrador.TnAttachUtils;
import com.selrador.file.TnFile;
import com.selrador.gallery.TnDirectoryActivity;
import com.selrador.gallery.TnPhoto;
import com.selrador.sticker.TnSticker;

import java.util.List;

public class PokemonNewPostActivity extends CusAppCompatActivity implements TnAttachListener{
    private View vPhoto;
    private ImageView imPhoto;
    private ImageView imAvatar;
    private TextView tvName;
    private EditText etText;
    private MenuItem btnPost;

    /**
     * Path of the compressed copy of the attached photo. Null means no photo is attached, and
     * sendNewPost then neither sets the photo type nor adds a path or size.
     */
    private String selectedPhotoPath = null;
    /**
     * Pixel size of the compressed copy, read from its header in onAttachPhoto; only read by
     * sendNewPost when selectedPhotoPath is set.
     */
    private int width;
    private int height;
    /**
     * Intent extra: 1 sets the gym title and makes the post a gym post; any other value, including
     * the default 0, keeps a normal post.
     */
    private int isCreateGym;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokemon_new_post);
        isCreateGym = getIntent().getIntExtra("isCreateGym", 0);
        getSupportActionBar().setTitle(R.string.new_post);
        // Replaces the default title set on the line above.
        if(isCreateGym == 1) getSupportActionBar().setTitle(R.string.create_gym);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vPhoto = findViewById(R.id.v_photo);
        imPhoto = findViewById(R.id.im_photo);
        imAvatar = findViewById(R.id.im_avatar);
        tvName = findViewById(R.id.tv_name);
        etText = findViewById(R.id.et_text);
        etText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String str = etText.getText().toString().trim();
                // The item shows only when the trimmed text has at least one character, so
                // whitespace-only text cannot be posted; for example "  " trims to "" and hides
                // it.
                btnPost.setVisible((str != null && str.length() > 0));
            }
        });

        // The header shows the user's own avatar and name from the contact cache; if that contact
        // is missing, both keep their layout defaults.
        Contact contact = ContactManager.getInstance().getContact(Common.userId);
        if(contact != null){
            Utils.loadAvatarContact(this, contact.getUrlAvatar(), imAvatar, Utils.genAvatarDefaultId(contact.getUserId()));
            tvName.setText(contact.getName());
        }

        findViewById(R.id.btn_attach_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is registered before the gallery opens, so the chosen photo arrives
                // in onAttachPhoto.
                TnAttachUtils.registerTnAttachListener(PokemonNewPostActivity.this);
                Intent openDirectory = new Intent(PokemonNewPostActivity.this, TnDirectoryActivity.class);
                openDirectory.putExtra("mode", TnDirectoryActivity.MODE_SELECT_ONE_PHOTO);
                startActivity(openDirectory);
            }
        });

        findViewById(R.id.btn_remove_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the path is what drops the photo from the post; hiding the preview
                // alone would still send it.
                selectedPhotoPath = null;
                vPhoto.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_post, menu);
        btnPost = menu.findItem(R.id.action_post);
        // Starts hidden; the text watcher shows it once there is text.
        btnPost.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_post:
                sendNewPost();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void sendNewPost() {
        long create = System.currentTimeMillis();
        String datetime = DateTimeUtils.getStringDateTime(create);
        String text = etText.getText().toString().trim();

        Post post = new Post();
        post.setUserId(Common.userId);
        // The temp id comes from a shared counter, so each post in this run gets a distinct one;
        // photo uploads are keyed by it.
        post.setTmpId(Common.msgId.getAndIncrement());
        post.setText(text);
        post.setCreate(create);
        post.setDatetime(datetime);
        // Derived from the datetime string set just above, so setDatetime must run first.
        post.setShortDate(DateTimeUtils.getConversationShortDate(post.getDatetime(), this));
        post.setLat(Common.lat);
        post.setLng(Common.lng);
        post.setTeamId(Common.teamId);

        // type 1: photo post
        if(selectedPhotoPath != null){
            post.setType(Constant.post_type_photo);
            post.setPath(selectedPhotoPath);
            post.setWidth(width);
            post.setHeight(height);
        }

        // type 2: gym post
        if(isCreateGym == 1){
            // This check comes after the photo one, so a gym post with a photo keeps the gym type
            // and goes out as a packet rather than an upload, though it still carries the path and
            // size.
            post.setType(Constant.post_type_gym);
        }

        post.setDisplayInMain(1);
        // The post is registered under its temp id before any sending starts.
        PostManager.getInstance().addTmpPost(post);

        // Text and gym posts go out as a packet. Photo posts go out through the file upload, which
        // gets the post and its temp id.
        if(post.getType() == Constant.post_type_text || post.getType() == Constant.post_type_gym){
            SendPacketUtils.pokemonNewPost(post);
        }else if(post.getType() == Constant.post_type_photo){
            UploadFileToServer uploadFileToServer = new UploadFileToServer(post.getTmpId(), selectedPhotoPath, UploadFileToServer.TYPE_UPLOAD_PHOTO_POST);
            uploadFileToServer.startUploadPhotoPost(post);
        }

        NotifySerivce.updatePost(post);
        finish();
    }

    @Override
    public void onAttachPhoto(List<TnPhoto> photos) {
        Utils.hideKeyboard(this);
        if(photos != null && photos.size() > 0){
            try {
                // The post and the upload use this compressed copy, not the gallery original.
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(this, photos.get(0).getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile reads only the header: it allocates no
                // pixels and just fills outWidth and outHeight.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpPath, options);
                width = options.outWidth;
                height = options.outHeight;
                displayPhotoInListView(tmpPath);
            } catch (Exception e) {
                // If compressing or decoding fails, the earlier photo state and preview stay as
                // they were.
                e.printStackTrace();
            }
        }
    }

    /**
     * This screen asks the gallery only for one photo, so the other attach callbacks do nothing.
     */
    @Override
    public void onAttachLocation(String address, double lat, double lng) {

    }

    @Override
    public void onAttachFile(TnFile file) {

    }

    @Override
    public void onAttachAudio(TnFile voiceFile) {

    }

    @Override
    public void onAttachSticker(TnSticker sticker) {

    }

    /**
     * Called only after a successful compress; it sets the path that sendNewPost reads and shows
     * the preview.
     */
    private void displayPhotoInListView(String filePath){
        selectedPhotoPath = filePath;
        vPhoto.setVisibility(View.VISIBLE);
        Utils.loadPhoto(this, filePath, imPhoto);
    }
}
