/*
 * Callback contract with three no-argument methods for the attach, emoji and send buttons.
 */
package com.bralerex.listener;

public interface ButtonChatListener {
    void onButtonAttachClick();

    void onButtonEmojiClick();

    void onButtonSendClick();
}
