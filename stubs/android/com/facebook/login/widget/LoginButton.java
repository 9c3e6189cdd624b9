// A plain stand-in of the Facebook SDK's LoginButton for this host: a tap signs in with the
// current AccessToken (set only by a test), or reports that Facebook sign-in is unavailable.
package com.facebook.login.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (TextUtils.isEmpty(getText())) setText("Entrar com Facebook");
        setOnClickListener(v -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (callback == null) return;
            if (token == null)
                callback.onError(new FacebookException(
                        "O login com Facebook não está disponível neste aparelho."));
            else callback.onSuccess(new LoginResult(token));
        });
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
