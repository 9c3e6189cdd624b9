// A plain stand-in of Google Maps' UiSettings for this host: the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean gestures = true, toolbar = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        toolbar = enabled;
    }
}
