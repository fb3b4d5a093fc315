/*
 * Base type for chat row holders: each subclass inflates its row, assigns these protected fields
 * and renders a message in setMessage. Any field a subclass never assigns stays null, so getAvatar
 * and getTvName may return null.
 */
package com.bralerex.view.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.model.Message;

public abstract class BaseHolder {

    protected View view;

    protected View vContent;

    public View getView() {
        return view;
    }

    protected ImageView imAvatar;

    protected TextView tvName;

    public abstract void setMessage(Message message, String senderId);

    public ImageView getAvatar() {
        return imAvatar;
    }

    public TextView getTvName() {
        return tvName;
    }
}
