/*
 * Shows the photos of the folder chosen in TnDirectoryActivity as a grid and lets the user pick
 * them, keeping picks in the static TnDirectoryActivity.photoSelected map keyed by photo path. The
 * static directorySelected and photoSelected must be set before this screen starts. In multi-pick
 * mode each tap toggles a photo and the send button shows while the map is non-empty; in
 * single-pick mode a tap sends at once. sendPhotos hands the picks to
 * TnAttachUtils.tnAttachListener and closes.
 */
package com.selrador.gallery;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bralerex.activity.CusAppCompatActivity;
import com.bralerex.go.chat.R;
import com.selrador.TnAttachUtils;

import java.util.ArrayList;
import java.util.List;

public class TnPhotoActivity extends CusAppCompatActivity {
	private GridView gvGallery;
	private List<TnPhoto> photos = new ArrayList<>();
	private View btnSendPhoto;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory);
        getSupportActionBar().setTitle(TnDirectoryActivity.directorySelected.getPath());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark)));
		// The platform's own action bar title view is looked up by name; when it is not found, the
		// title keeps its default truncation.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = getWindow().findViewById(actionBarTitle);
		if (title != null) {
			// Truncating at the start keeps the end of a long folder path visible.
			title.setEllipsize(TextUtils.TruncateAt.START);
		}
		gvGallery = findViewById(R.id.gv_galery);
		btnSendPhoto = findViewById(R.id.btn_send_photo);
		photos = TnDirectoryActivity.directorySelected.getPhotos();
		// Syncs each photo's flag with the shared map so picks made on an earlier visit show as
		// selected.
		for(TnPhoto photo : photos){
			photo.setSelected(TnDirectoryActivity.photoSelected.containsKey(photo.getPath()));
		}
		final TnPhotoAdapter photoAdapter = new TnPhotoAdapter(this, photos);
		gvGallery.setAdapter(photoAdapter);
		gvGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In any mode other than the two checked here, a tap has no effect.
                if(TnDirectoryActivity.mode == TnDirectoryActivity.MODE_SELECT_MULTI_PHOTO){
                    photos.get(position).setSelected(!photos.get(position).isSelected());
                    if(photos.get(position).isSelected()){
                        TnDirectoryActivity.photoSelected.put(photos.get(position).getPath(), photos.get(position));
                    }else{
                        TnDirectoryActivity.photoSelected.remove(photos.get(position).getPath());
                    }
                    // Passing the same list only redraws the grid, since the adapter already holds
                    // this list.
                    photoAdapter.setPhotos(photos);
                    // When the map becomes empty, zoom_in plays on the send button and it is hidden.
                    // On the first pick, the button is made visible and zoom_out plays.
                    if(TnDirectoryActivity.photoSelected.size() == 0){
                        Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.zoom_in);
                        btnSendPhoto.startAnimation(anim);
                        btnSendPhoto.setVisibility(View.GONE);
                    }else if(photos.get(position).isSelected() && TnDirectoryActivity.photoSelected.size() == 1){
                        btnSendPhoto.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.zoom_out);
                        btnSendPhoto.startAnimation(anim);
                    }
                }else if(TnDirectoryActivity.mode == TnDirectoryActivity.MODE_SELECT_ONE_PHOTO){
                    // Entries already in the map are kept, so they are sent together with this
                    // photo.
                    TnDirectoryActivity.photoSelected.put(photos.get(position).getPath(), photos.get(position));
                    sendPhotos();
                }
            }
        });
		btnSendPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhotos();
            }
        });
	}

	/**
	 * Hands the photoSelected map to the listener and closes, flagging TnDirectoryActivity to close
	 * too. Without a listener nothing happens. The team tab's screen overrides this.
	 */
	protected void sendPhotos() {
		if(TnAttachUtils.tnAttachListener != null && TnDirectoryActivity.photoSelected != null){
			// The listener gets a new list built from the map's values; the TnPhoto objects in it
			// are the same ones the map holds.
			TnAttachUtils.tnAttachListener.onAttachPhoto(new ArrayList<TnPhoto>(TnDirectoryActivity.photoSelected.values()));
			TnDirectoryActivity.isFinishAfterSendPhoto = true;
			finish();
		}
	}

    @Override
    public void onResume(){
        super.onResume();
        if(TnDirectoryActivity.photoSelected.size() == 0){
            btnSendPhoto.setVisibility(View.GONE);
        } else{
            btnSendPhoto.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		switch (item.getItemId()) {
			// The Up arrow acts the same as Back.
			case android.R.id.home :
				onBackPressed();
				isHandled = true;
				break;
			default :
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}
}
