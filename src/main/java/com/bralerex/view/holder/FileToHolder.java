/*
 * Renders an incoming file message row like the outgoing one but without a status icon. It shows a
 * type icon from the local path or URL and the caption with a grey, half-size date, and a tap on
 * the content area opens the file through Utils.openFileMessage. The root view is tagged with this
 * holder so it can be read back with getTag.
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

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.model.Message;
import com.selrador.file.TnFileUtils;

public class FileToHolder extends BaseHolder {

    private Context context;
    private TextView tvText;
    private ImageView imTypeFile;

    public FileToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        // With a null parent, the root's layout_ attributes from the XML are not applied at
        // inflation.
        view = inflater.inflate(R.layout.row_file_to, null);
        tvText = view.findViewById(R.id.tv_text);
        imTypeFile = view.findViewById(R.id.im_type_file);
        vContent = view.findViewById(R.id.v_content);
        view.setTag(this);
    }

    @Override
    public void setMessage(final Message message, String senderId) {
        String path = message.getPath();
        // An empty local path is treated like a missing one, so the URL decides the icon.
        if(path == null || path.length() == 0){
            path = message.getUrl();
        }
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
        // getText must not be null, since its length sets where the grey styling starts.
        String text = message.getText()+"\t\t"+message.getShortDate()+"  ";
        SpannableString spanTextHelp = new SpannableString(text);
        // Grey half-size styling begins one char past the caption, so "hi" gets range 3 to 11.
        spanTextHelp.setSpan(new ForegroundColorSpan(0xFF666666),message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTextHelp.setSpan(new RelativeSizeSpan(0.5f), message.getText().length()+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvText.setText(spanTextHelp);
        vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openFileMessage(message);
            }
        });
    }
}
