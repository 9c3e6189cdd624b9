// A plain stand-in of the Facebook SDK's FacebookSdk for this host: initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
