/*
 * Renders an incoming location message with the location text and a grey, half-size date, and no
 * status icon. A tap on the content area shows the location via Utils.viewLocation, using the
 * latitude, longitude, text and sender id of the message passed to setMessage.
 */
package com.bralerex.view.holder;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.activity.CusAppCompatActivity;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;

public class LocationToHolder extends BaseHolder {

    private Context context;
    private TextView tvText;

    public LocationToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_location_to, null);
        tvText = view.findViewById(R.id.tv_text);
        vContent = view.findViewById(R.id.v_content);
        // setMessage does not set the avatar and name views; they are exposed through getAvatar
        // and getTvName.
        imAvatar = view.findViewById(R.id.im_avatar);
        tvName = view.findViewById(R.id.tv_name);
        view.setTag(this);
    }

    @Override
    public void setMessage(final Message message, String senderId) {
        String text = message.getText()+"\t\t"+message.getShortDate()+"  ";
        SpannableString spanTextHelp = new SpannableString(text);
        // Styling begins after the first tab, so for "hi" with date "10:05" it covers 3 to 11.
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvText.setText(spanTextHelp);

        // Each bind replaces the listener, so a reused row opens the message it currently shows.
        vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the holder's context to be a CusAppCompatActivity.
                Utils.viewLocation(((CusAppCompatActivity)context).getSupportFragmentManager(), message.getLat(), message.getLng(), message.getText(), message.getSenderId());
            }
        });
    }
}
