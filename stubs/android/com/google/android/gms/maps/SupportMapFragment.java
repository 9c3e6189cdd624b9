// A plain stand-in of Google Maps' SupportMapFragment for this host (no Play services): its view
// is a TextView listing the map's markers and camera; the map is always handed over later,
// posted to the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this::showMap);
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private TextView text;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        showMap();
        return text;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) deliver(callback);
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        text = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) deliver(callback);
        else waiting.add(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private void showMap() {
        if (text != null) text.setText(map.describe());
    }
}
