// A plain stand-in of Google Maps' OnMapReadyCallback for this host: told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
