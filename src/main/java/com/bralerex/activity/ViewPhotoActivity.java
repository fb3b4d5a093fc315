/*
 * Shows the single photo whose path arrives in the "path" extra, in a zoomable image view.
 */
package com.bralerex.activity;

import android.os.Bundle;

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.view.sephiroth.imagezoom.ImageViewTouch;

public class ViewPhotoActivity extends CusAppCompatActivity {
    private ImageViewTouch imPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_photo);

        // A missing extra passes null to Utils.loadPhoto.
        String path = getIntent().getStringExtra("path");
        imPhoto = findViewById(R.id.im_photo);
        Utils.loadPhoto(ViewPhotoActivity.this, path, imPhoto);

    }
}
