package com.ralmeren.gallery;

import android.os.Bundle;

import com.ralmeren.TnAttachUtils;
import com.selrador.gallery.TnPhoto;

import java.util.ArrayList;

/**
 * The team tab's photo screen: the com.selrador one, run on this package's TnDirectoryActivity
 * state and sending to the team listener.
 */
public class TnPhotoActivity extends com.selrador.gallery.TnPhotoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent reads the com.selrador statics; pointing them at this package's folder and map
        // makes every toggle land in the map this package's TnDirectoryActivity sends and counts.
        com.selrador.gallery.TnDirectoryActivity.mode = TnDirectoryActivity.mode;
        com.selrador.gallery.TnDirectoryActivity.directorySelected = TnDirectoryActivity.directorySelected;
        com.selrador.gallery.TnDirectoryActivity.photoSelected = TnDirectoryActivity.photoSelected;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void sendPhotos() {
        if (TnAttachUtils.tnAttachListener != null && TnDirectoryActivity.photoSelected != null) {
            TnAttachUtils.tnAttachListener.onAttachPhotoTeam(new ArrayList<>(TnDirectoryActivity.photoSelected.values()));
            TnDirectoryActivity.isFinishAfterSendPhoto = true;
            finish();
        }
    }
}
