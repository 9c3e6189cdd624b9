// A plain stand-in of the Facebook SDK's AccessToken for this host: it carries the signed-in
// profile. Nobody is signed in unless a test sets a token with setCurrentAccessToken.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;
    final String userId, name, email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
