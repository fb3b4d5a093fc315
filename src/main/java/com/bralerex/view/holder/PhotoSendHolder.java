/*
 * Renders an outgoing photo. It sizes the image view to the photo's aspect ratio, loads the local
 * file or else a temporary full URL, and shows the short date in grey at half size with a
 * send-status icon. Tapping the content opens ViewPhotoActivity with the local path, or the plain
 * URL when there is none, as the "path" extra.
 */
package com.bralerex.view.holder;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerex.activity.ViewPhotoActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;

public class PhotoSendHolder extends BaseHolder {

    private Context context;
    private TextView tvText;
    private ImageView imPhoto;

    public PhotoSendHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_photo_send, null);
        tvText = view.findViewById(R.id.tv_text);
        imPhoto = view.findViewById(R.id.im_photo);
        vContent = view.findViewById(R.id.v_content);
        view.setTag(this);
    }

    @Override
    public void setMessage(final Message message, String senderId) {
        int width = message.getWidth();
        int height = message.getHeight();
        // Only positive dimensions resize the view; otherwise its layout params are left
        // untouched. The cast needs the image view's parent to be a RelativeLayout.
        if (width > 0 && height > 0){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imPhoto.getLayoutParams();
            float ratio = ((float) width) / height;
            // The longer side is set to Common.minPhotoSize and the other side is scaled by the
            // ratio, truncated to int. With a size of 300, an 800x400 photo becomes 300x150 and a
            // 400x800 one becomes 150x300; a square photo takes the else branch and gets 300x300.
            if (ratio > 1){
                width = Common.minPhotoSize;
                height = (int) (Common.minPhotoSize / ratio);
            }else {
                height = Common.minPhotoSize;
                width = (int) (Common.minPhotoSize * ratio);
            }
            lp.width = width;
            lp.height = height;
            imPhoto.setLayoutParams(lp);
        }
        // Loading prefers the local path; the temporary full URL is used only when the path is
        // null or empty.
        if(message.getPath() != null && message.getPath().length() > 0){
            Utils.loadPhotoMessage(context, message.getPath(), imPhoto);
        }else {
            Utils.loadPhotoMessage(context, message.getFullUrlTmp(), imPhoto);
        }

        String text = message.getShortDate()+"  ";
        ImageSpan spanImage = new ImageSpan(context, getResIdStatusSend(message.getStatus()));
        SpannableString spanTextHelp = new SpannableString(text);
        // The whole string is grey and half size.
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With only the date in the text, the icon replaces the last trailing space, one space
        // after the date.
        spanTextHelp.setSpan(spanImage,text.length() - 1, text.length(), 0);
        tvText.setText(spanTextHelp);

        vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no local path exists, the viewer gets getUrl rather than the getFullUrlTmp
                // used for the thumbnail.
                String url = message.getPath();
                if(url == null || url.length() == 0){
                    url = message.getUrl();
                }
                Intent intent = new Intent(context, ViewPhotoActivity.class);
                intent.putExtra("path", url);
                context.startActivity(intent);
            }
        });
    }

    private int getResIdStatusSend(int status){
        int rId = R.drawable.ic_sending;
        switch (status){
            case 2:
                rId = R.drawable.ic_dilivery;
                break;
            case 1:
                rId = R.drawable.ic_send;
                break;
        }
        return rId;
    }

}
