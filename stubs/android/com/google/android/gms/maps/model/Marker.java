// A plain stand-in of Google Maps' Marker for this host: the handle addMarker returns.
package com.google.android.gms.maps.model;

public final class Marker {
}
