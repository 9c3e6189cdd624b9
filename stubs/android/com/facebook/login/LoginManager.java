// A plain stand-in of the Facebook SDK's LoginManager for this host: logging out clears the
// current AccessToken.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
