/*
 * Renders an outgoing file message row. The icon comes from the file type of the local path, or of
 * the URL when there is no path, and the caption is followed by a grey, half-size date and a
 * send-status icon. Tapping the content area hands the message to Utils.openFileMessage. The
 * constructor inflates row_file_send, finds the views and tags the root with this holder so it can
 * be read back from the view.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;
import com.selrador.file.TnFileUtils;

public class FileSendHolder extends BaseHolder {

    private Context context;
    private TextView tvText;
    private ImageView imTypeFile;

    public FileSendHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_file_send, null);
        tvText = view.findViewById(R.id.tv_text);
        imTypeFile = view.findViewById(R.id.im_type_file);
        vContent = view.findViewById(R.id.v_content);
        view.setTag(this);
    }

    @Override
    public void setMessage(final Message message, String senderId) {
        // A null or empty local path falls back to the message URL, so a file not stored locally
        // is typed by its URL.
        String path = message.getPath();
        if(path == null || path.length() == 0){
            path = message.getUrl();

        }
        // Codes 6 to 9 from checkTypeFile each pick their own icon; every other code shows the
        // generic explorer_file icon.
        switch (TnFileUtils.checkTypeFile(path)){
            case 6:
                imTypeFile.setImageResource(R.drawable.explorer_zip);
                break;
            case 7:
                imTypeFile.setImageResource(R.drawable.explorer_text);
                break;
            case 8:
                imTypeFile.setImageResource(R.drawable.explorer_pdf);
                break;
            case 9:
                imTypeFile.setImageResource(R.drawable.explorer_doc);
                break;
            default:
                imTypeFile.setImageResource(R.drawable.explorer_file);
        }
        String text = message.getText()+"\t\t"+message.getShortDate()+"  ";
        ImageSpan spanImage = new ImageSpan(context, getResIdStatusSend(message.getStatus()));
        SpannableString spanTextHelp = new SpannableString(text);
        // Styling starts just past the first tab, so "hi" gets range 3 to 11.
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The image span replaces the last of the two trailing spaces, so the status icon sits one
        // space after the date; for "hi" with "10:05" it covers index 10 to 11.
        spanTextHelp.setSpan(spanImage,text.length() - 1, text.length(), 0);
        tvText.setText(spanTextHelp);
        vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openFileMessage(message);
            }
        });
    }

    /**
     * Status 1 maps to ic_send, status 2 to ic_dilivery, and any other value keeps the ic_sending
     * default.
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
