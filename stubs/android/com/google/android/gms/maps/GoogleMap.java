// A plain stand-in of Google Maps' GoogleMap for this host (no Play services): it draws no map
// but keeps one text line per marker, then the camera's, for its fragment's view to show.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<String> markers = new ArrayList<>();
    private final Runnable onChange;
    private String camera;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        LatLng p = options.getPosition();
        if (p == null) throw new IllegalArgumentException("a marker needs a position");
        markers.add("Marcador: " + options.getTitle() + " (" + p.latitude + ", " + p.longitude + ")");
        onChange.run();
        return new Marker();
    }

    public void moveCamera(CameraUpdate update) {
        camera = "Câmera: (" + update.target.latitude + ", " + update.target.longitude
                + ") zoom " + update.zoom;
        onChange.run();
    }

    String describe() {
        List<String> lines = new ArrayList<>(markers);
        if (camera != null) lines.add(camera);
        return lines.isEmpty() ? "Mapa" : String.join("\n", lines);
    }
}
