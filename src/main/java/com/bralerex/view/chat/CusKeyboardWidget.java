package com.bralerex.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Panel under the chat bar that shows one of its child panels (attach or sticker) at a time. It
 * starts closed.
 */
public class CusKeyboardWidget extends FrameLayout {

    private View openedPanel;

    public CusKeyboardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void open(View panel) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == panel ? VISIBLE : GONE);
        }
        openedPanel = panel;
        setVisibility(VISIBLE);
    }

    public boolean isOpened() {
        return getVisibility() == VISIBLE;
    }

    public boolean isOpened(View panel) {
        return isOpened() && openedPanel == panel;
    }

    public void close() {
        setVisibility(GONE);
    }
}
