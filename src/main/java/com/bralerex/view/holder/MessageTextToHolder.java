/*
 * Renders an incoming text message: the text with a grey, half-size date and, when the message
 * carries a positive distance, an extra info line showing that distance. Avatar and name views are
 * found for callers through getAvatar and getTvName, but setMessage sets only the text and info
 * views.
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

import com.bralerex.go.chat.R;
import com.bralerex.model.Message;

public class MessageTextToHolder extends BaseHolder {

    private Context context;
    private TextView tvText;
    private TextView tvInfo;

    public MessageTextToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_message_text_to, null);
        tvText = view.findViewById(R.id.tv_text);
        imAvatar = view.findViewById(R.id.im_avatar);
        tvName = view.findViewById(R.id.tv_name);
        tvInfo = view.findViewById(R.id.tv_info);
        view.setTag(this);
    }

    @Override
    public void setMessage(Message message, String senderId) {
        String text = message.getText()+"\t\t"+message.getShortDate()+"  ";
        SpannableString spanTextHelp = new SpannableString(text);
        // The grey, half-size part starts after the first tab.
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvText.setText(spanTextHelp);
        // A zero or negative distance hides the info line with GONE, so it takes no space; a
        // reused row is reset either way.
        if(message.getDistanceToMe() > 0){
            tvInfo.setVisibility(View.VISIBLE);
            // The distance is divided by 1000 and shown to three decimals, so 1534 becomes
            // "1.534". String.format uses the default locale, so the decimal mark may be a comma.
            tvInfo.setText(context.getString(R.string.distance_info, String.format("%.3f",(message.getDistanceToMe()/1000.0))));
        }else {
            tvInfo.setVisibility(View.GONE);
        }
    }
}
