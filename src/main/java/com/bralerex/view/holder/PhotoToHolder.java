/*
 * Renders an incoming photo row, which also holds the sender's avatar and name views. The image
 * view is sized to the photo's aspect ratio, filled from the local path or the temporary full URL,
 * and captioned with the short date in grey at half size. Tapping the content opens
 * ViewPhotoActivity with the local path or, failing that, the URL in the "path" extra.
 */
package com.bralerex.view.holder;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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

public class PhotoToHolder extends BaseHolder {

    private Context context;
    private TextView tvText;
    private ImageView imPhoto;

    public PhotoToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_photo_to, null);
        tvText = view.findViewById(R.id.tv_text);
        imPhoto = view.findViewById(R.id.im_photo);
        vContent = view.findViewById(R.id.v_content);
        imAvatar = view.findViewById(R.id.im_avatar);
        tvName = view.findViewById(R.id.tv_name);
        view.setTag(this);
    }

    @Override
    public void setMessage(final Message message, String senderId) {
        int width = message.getWidth();
        int height = message.getHeight();
        // A zero or negative width or height skips resizing, so the view keeps whatever layout
        // params it already has, and the ratio never divides by zero.
        if (width > 0 && height > 0){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imPhoto.getLayoutParams();
            float ratio = ((float) width) / height;
            // Scaling keeps the ratio with the longer side fixed at Common.minPhotoSize: with 300,
            // a 600x900 photo (ratio about 0.667) gets height 300 and width 200.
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
        if(message.getPath() != null && message.getPath().length() > 0){
            Utils.loadPhotoMessage(context, message.getPath(), imPhoto);
        }else {
            Utils.loadPhotoMessage(context, message.getFullUrlTmp(), imPhoto);
        }

        String text = message.getShortDate()+"  ";
        SpannableString spanTextHelp = new SpannableString(text);
        // Only the date is shown, grey and half size.
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvText.setText(spanTextHelp);

        vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read when the tap happens, not at bind time, so the current values
                // on the message object are used.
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
}
