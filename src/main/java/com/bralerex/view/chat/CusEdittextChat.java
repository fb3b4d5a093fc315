/*
 * Forwards the back key to an optional listener before the input method handles it.
 */
package com.bralerex.view.chat;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Chat input that reports the back key which closes the soft keyboard.
 */
public class CusEdittextChat extends AppCompatEditText {

    private CusEdittextChatListener onImeBackListener;

    public CusEdittextChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(CusEdittextChatListener listener) {
        onImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking ACTION_UP makes the listener fire once per press, since both the down and the
        // up event pass through here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onImeBackListener != null) {
            onImeBackListener.onImeBack();
        }
        // Returning super's result keeps the default back handling, so the keyboard still closes
        // after the listener runs.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface CusEdittextChatListener {
        void onImeBack();
    }
}
