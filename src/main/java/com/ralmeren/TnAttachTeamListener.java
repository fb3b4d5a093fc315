/*
 * Callbacks through which the attach panel hands picked photos, files, stickers, audio and
 * locations to their receiver.
 */
package com.ralmeren;

import com.selrador.file.TnFile;
import com.selrador.gallery.TnPhoto;
import com.selrador.sticker.TnSticker;

import java.util.List;

public interface TnAttachTeamListener {

    void onAttachPhotoTeam(List<TnPhoto> photos);

    void onAttachFileTeam(TnFile tnFile);

    void onAttachStickerTeam(TnSticker sticker);

    void onAttachAudioTeam(TnFile tnFile);

    void onAttachLocationTeam(String address, double lat, double lng);


}
