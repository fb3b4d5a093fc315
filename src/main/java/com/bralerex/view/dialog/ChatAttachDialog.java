/*
 * Builds a dialog from the dialog_chat_attach layout using the no-title theme, the standard dialog
 * animation and a transparent window background. It stores the listener passed to the constructor,
 * and a touch outside the window dismisses it.
 */
package com.bralerex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.bralerex.go.chat.R;

public class ChatAttachDialog extends Dialog implements View.OnClickListener {

    private OnChatAttachDialogListener chatAttachDialogListener;

    public ChatAttachDialog(Context context, OnChatAttachDialogListener chatAttachDialogListener) {
        super(context, android.R.style.Theme_NoTitleBar);
        setContentView(R.layout.dialog_chat_attach);
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        // Clearing the window background lets the layout's own drawing show at the edges instead
        // of the theme's background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);
        this.chatAttachDialogListener = chatAttachDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

    }



    public interface OnChatAttachDialogListener {

    }
}
