// A plain stand-in of the Facebook SDK's CallbackManager for this host: no sign-in activity
// ever returns here, so onActivityResult handles nothing.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
