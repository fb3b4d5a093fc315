/*
 * Renders an outgoing text message as one spannable string: the message text, two tabs, a grey,
 * half-size short date and a status icon picked from the message status. The inflated row is
 * tagged with this holder so the holder can be read back from the view with getTag.
 */
package com.bralerex.view.holder;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bralerex.go.chat.R;
import com.bralerex.model.Message;

public class MessageTextSendHolder extends BaseHolder {

    private Context context;
    private TextView tvText;

    public MessageTextSendHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_message_text_send, null);
        tvText = view.findViewById(R.id.tv_text);

        view.setTag(this);
    }

    @Override
    public void setMessage(Message message, String senderId) {
        String text = message.getText()+"\t\t"+message.getShortDate()+"  ";
        // The icon comes from getResIdStatusSend: status 1 shows ic_send, 2 shows ic_dilivery and
        // any other value shows ic_sending.
        ImageSpan spanImage = new ImageSpan(context, getResIdStatusSend(message.getStatus()));
        SpannableString spanTextHelp = new SpannableString(text);
        // The range skips the text and the first tab, e.g. 3 to 11 for "hi" with "10:05".
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covering only the last character swaps the final trailing space for the icon.
        spanTextHelp.setSpan(spanImage,text.length() - 1, text.length(), 0);
        tvText.setText(spanTextHelp);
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
