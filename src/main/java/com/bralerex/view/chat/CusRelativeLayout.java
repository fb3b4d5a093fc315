package com.bralerex.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bralerex.listener.ICusKeyboard;

/**
 * Root of a chat screen. With SOFT_INPUT_ADJUST_RESIZE it shrinks when the soft keyboard opens,
 * which it reports.
 */
public class CusRelativeLayout extends RelativeLayout {

    private ICusKeyboard.OpenCusKeyboarListener openCusKeyboarListener;

    public CusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOpenCusKeyboarListener(ICusKeyboard.OpenCusKeyboarListener listener) {
        openCusKeyboarListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a loss of more than a quarter of the height is taken for the soft keyboard.
        if (oldh - h > oldh / 4 && openCusKeyboarListener != null) {
            openCusKeyboarListener.onOpenCusKeyboard();
        }
    }
}
