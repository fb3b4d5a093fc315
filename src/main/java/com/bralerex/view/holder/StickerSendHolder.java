/*
 * Renders an outgoing sticker. When the message has positive width and height, the sticker view is
 * resized so its longer side equals Common.minStickerSize with the aspect ratio kept. The image is
 * then loaded from the message URL. Unlike the photo rows, no local path is consulted and there is
 * no date, status or click handling.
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

public class StickerSendHolder extends BaseHolder {

    private Context context;
    private ImageView imSticker;

    public StickerSendHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_sticker_send, null);
        imSticker = view.findViewById(R.id.im_sticker);
        vContent = view.findViewById(R.id.v_content);
        view.setTag(this);
    }

    @Override
    public void setMessage(Message message, String senderId) {
        int width = message.getWidth();
        int height = message.getHeight();
        if (width > 0 && height > 0){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imSticker.getLayoutParams();
            float ratio = ((float) width) / height;
            // With a min size of 120, a 240x160 sticker (ratio 1.5) gets 120x80, and a 160x240 one
            // gets 80x120.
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
        Utils.loadPhotoMessage(context, message.getUrl(), imSticker);
    }
}
