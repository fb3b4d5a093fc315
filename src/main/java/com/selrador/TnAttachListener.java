/*
 * Callback through which the attach panel passes picked photos, files, audio, stickers and
 * locations to its host.
 */
package com.selrador;

import com.selrador.file.TnFile;
import com.selrador.gallery.TnPhoto;
import com.selrador.sticker.TnSticker;

import java.util.List;

public interface TnAttachListener {
	
	void onAttachPhoto(List<TnPhoto> photo);
	void onAttachFile(TnFile file);
	void onAttachAudio(TnFile audio);
	void onAttachSticker(TnSticker sticker);
	void onAttachLocation(String address, double latitude, double longitude);
}
