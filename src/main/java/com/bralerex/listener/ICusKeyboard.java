/*
 * Groups six nested callback interfaces in a plain holder class. One asks its implementer for
 * three panel views: emotions, options and voice. The other five each carry one event: opening or
 * closing the custom keyboard, one of two send clicks, or a change of the message list size with
 * an int animation type.
 */
package com.bralerex.listener;

import android.view.View;

public class  ICusKeyboard {

    public interface InitKeyboardListener{
        View onInitLayoutEmotionsListener();
        View onInitLayoutOptionListener();
        View onInitLayoutVoiceListener();
    }

    public interface OpenCusKeyboarListener{
        void onOpenCusKeyboard();
    }

    public interface CloseCusKeyboarListener{
        void onCloseCusKeyboard();
    }

    public interface SendReengClickListener{
        void onSendReengClick();
    }

    public interface SendSmsClickListener{
        void onSendSmsClick();
    }

    public interface ChangeListMessageSizeListener{
        void onChangeListMessageSize(int typeAnimation);
    }
}
