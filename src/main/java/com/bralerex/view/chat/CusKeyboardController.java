package com.bralerex.view.chat;

import android.view.View;
import android.view.ViewTreeObserver;

import com.bralerex.activity.CusAppCompatActivity;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.listener.ButtonChatListener;
import com.bralerex.listener.ICusKeyboard;

/**
 * Wires the chat bar inside rootView: send, sticker and attach buttons, the sticker and attach
 * panels of the keyboard widget, and the message list height. A team chat (publicChatId other
 * than 0) shares its activity with the public chat, so its panels are v_attach_team and
 * v_sticker_team.
 */
public class CusKeyboardController implements ICusKeyboard.OpenCusKeyboarListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private CusAppCompatActivity activity;
    private CusKeyboardWidget keyboardWidget;
    private ICusKeyboard.ChangeListMessageSizeListener changeListMessageSizeListener;
    private View vAttach, vSticker, vChatbar, lvMessage;
    private int listMessageSize;

    public CusKeyboardController(CusAppCompatActivity activity, CusRelativeLayout rootView,
                                 CusKeyboardWidget keyboardWidget, ButtonChatListener buttonChatListener,
                                 ICusKeyboard.ChangeListMessageSizeListener changeListMessageSizeListener) {
        this(activity, rootView, keyboardWidget, buttonChatListener, changeListMessageSizeListener, 0);
    }

    public CusKeyboardController(CusAppCompatActivity activity, CusRelativeLayout rootView,
                                 CusKeyboardWidget keyboardWidget, final ButtonChatListener buttonChatListener,
                                 ICusKeyboard.ChangeListMessageSizeListener changeListMessageSizeListener,
                                 long publicChatId) {
        this.activity = activity;
        this.keyboardWidget = keyboardWidget;
        this.changeListMessageSizeListener = changeListMessageSizeListener;
        vAttach = rootView.findViewById(publicChatId == 0 ? R.id.v_attach : R.id.v_attach_team);
        vSticker = rootView.findViewById(publicChatId == 0 ? R.id.v_sticker : R.id.v_sticker_team);
        vChatbar = rootView.findViewById(R.id.v_chatbar_bottom);
        lvMessage = rootView.findViewById(R.id.lv_message);

        rootView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonChatListener.onButtonSendClick();
            }
        });
        rootView.findViewById(R.id.btn_attach_sticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(vSticker);
                buttonChatListener.onButtonEmojiClick();
            }
        });
        // Set after the screens' own listener, so the attach panel replaces their ChatAttachDialog.
        rootView.findViewById(R.id.btn_attach_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(vAttach);
                buttonChatListener.onButtonAttachClick();
            }
        });
        rootView.setOpenCusKeyboarListener(this);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void togglePanel(View panel) {
        if (keyboardWidget.isOpened(panel)) {
            keyboardWidget.close();
        } else {
            Utils.hideKeyboard(activity);
            keyboardWidget.open(panel);
        }
    }

    public void hideCusKeyboardController() {
        keyboardWidget.close();
    }

    @Override
    public void onOpenCusKeyboard() {
        // The soft keyboard takes the place of the panel.
        keyboardWidget.close();
    }

    /**
     * Reports the space between the top of the message list and the chat bar each time it changes
     * (panel or soft keyboard opened or closed).
     */
    @Override
    public void onGlobalLayout() {
        int[] list = new int[2];
        int[] bar = new int[2];
        lvMessage.getLocationInWindow(list);
        vChatbar.getLocationInWindow(bar);
        int size = bar[1] - list[1];
        if (size > 0 && size != listMessageSize) {
            listMessageSize = size;
            changeListMessageSizeListener.onChangeListMessageSize(size);
        }
    }
}
