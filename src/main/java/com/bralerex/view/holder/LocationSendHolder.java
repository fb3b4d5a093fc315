/*
 * Renders an outgoing location message: the location text followed by a grey, half-size date and a
 * send-status icon. Tapping the content area opens the location through Utils.viewLocation with
 * the message's coordinates, text and sender id. The context passed to the constructor is kept
 * both for building the image span and for reaching the fragment manager.
 */
package com.bralerex.view.holder;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bralerex.activity.CusAppCompatActivity;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;

public class LocationSendHolder extends BaseHolder {

    private Context context;
    private TextView tvText;

    public LocationSendHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_location_send, null);
        tvText = view.findViewById(R.id.tv_text);
        vContent = view.findViewById(R.id.v_content);
        view.setTag(this);
    }

    @Override
    public void setMessage(final Message message, String senderId) {

        String text = message.getText()+"\t\t"+message.getShortDate()+"  ";
        ImageSpan spanImage = new ImageSpan(context, getResIdStatusSend(message.getStatus()));
        SpannableString spanTextHelp = new SpannableString(text);
        // Grey, half-size styling starts after the first tab.
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The status icon replaces the final trailing space, which is why the text ends in two
        // spaces rather than one.
        spanTextHelp.setSpan(spanImage,text.length() - 1, text.length(), 0);
        tvText.setText(spanTextHelp);

        vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a CusAppCompatActivity, since it is cast here to get the
                // support fragment manager; any other context throws ClassCastException on tap.
                Utils.viewLocation(((CusAppCompatActivity)context).getSupportFragmentManager(), message.getLat(), message.getLng(), message.getText(), message.getSenderId());
            }
        });
    }

    /**
     * Only statuses 1 and 2 change the icon; every other value, including 0 or negatives, shows
     * ic_sending.
     */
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
