/*
 * Renders an incoming sticker the same way as the outgoing sticker row: it sizes the view from the
 * aspect ratio and loads the image from the message URL. It also finds the avatar view for
 * getAvatar. No name view is looked up, so getTvName returns null for this holder.
 */
package com.bralerex.view.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerex.common.Common;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;

public class StickerToHolder extends BaseHolder {

    private Context context;
    private ImageView imSticker;

    public StickerToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_sticker_to, null);
        imSticker = view.findViewById(R.id.im_sticker);
        vContent = view.findViewById(R.id.v_content);
        imAvatar = view.findViewById(R.id.im_avatar);
        view.setTag(this);
    }

    @Override
    public void setMessage(Message message, String senderId) {
        int width = message.getWidth();
        int height = message.getHeight();
        // Non-positive dimensions skip resizing; the cast requires the sticker view to sit in a
        // RelativeLayout.
        if (width > 0 && height > 0){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imSticker.getLayoutParams();
            float ratio = ((float) width) / height;
            if (ratio > 1){
                width = Common.minStickerSize;
                height = (int) (Common.minStickerSize / ratio);
            }else {
                height = Common.minStickerSize;
                width = (int) (Common.minStickerSize * ratio);
            }
            lp.width = width;
            lp.height = height;
            imSticker.setLayoutParams(lp);
        }

        // Loading happens whether or not the view was resized.
        Utils.loadPhotoMessage(context, message.getUrl(), imSticker);
    }
}
