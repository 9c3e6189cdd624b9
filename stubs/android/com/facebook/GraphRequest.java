// A plain stand-in of the Facebook SDK's GraphRequest for this host: a "me" request answers,
// posted to the main thread, with the token's own profile (id, name, and email when known).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            if (token != null) {
                me.put("id", token.userId).put("name", token.name);
                if (token.email != null) me.put("email", token.email);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onCompleted(me, new GraphResponse());
        });
    }
}
