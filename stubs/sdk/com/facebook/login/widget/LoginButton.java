package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's LoginButton: a click signs in the account named by the system
 * property facebook.account.id and reports it to the registered callback.
 */
public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> logIn());
    }

    /**
     * The permissions are ignored.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The CallbackManager is ignored, because results don't come through onActivityResult as they
     * do in the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Signs in at once, with no login screen.
     */
    private void logIn() {
        if (callback == null) {
            return;
        }
        String id = System.getProperty("facebook.account.id");
        if (id == null || id.isEmpty()) {
            callback.onError(new FacebookException("no account: facebook.account.id is not set"));
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(id)));
        }
    }
}
