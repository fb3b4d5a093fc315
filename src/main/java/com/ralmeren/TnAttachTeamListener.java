package com.ralmeren;

import com.ralmeren.file.TnFile;
import com.ralmeren.gallery.TnPhoto;
import com.ralmeren.sticker.TnSticker;

import java.util.List;

/**
 * Receiver for finished attachments, one method per kind. This fragment calls only the photo and
 * location methods.
 */
public interface TnAttachTeamListener {

    void onAttachPhotoTeam(List<TnPhoto> photos);

    void onAttachFileTeam(TnFile tnFile);

    void onAttachStickerTeam(TnSticker sticker);

    void onAttachAudioTeam(TnFile tnFile);

    void onAttachLocationTeam(String address, double lat, double lng);


}
