/*
 * Reads the destination's coordinates, title and address from the starting Intent, fills the
 * header views and asks the map fragment for its map, which arrives later in onMapReady. destino
 * and titulo are set in onCreate before getMapAsync is called, so onMapReady can read them.
 * Splash.gps is the tracker Splash created; it is null if Splash has not run in this process.
 */
package br.com.obvevio;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The route to an advertiser: its marker, and the user's position when it is known.
 */
public class Rota extends FragmentActivity implements OnMapReadyCallback {

    LatLng destino;
    String titulo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rota);

        // A missing lat or lng extra defaults to 0, so the destination becomes 0,0 rather than
        // failing.
        destino = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
        titulo = getIntent().getStringExtra("titulo");
        ((TextView) findViewById(R.id.titulo)).setText(titulo);
        ((TextView) findViewById(R.id.endereco)).setText(getIntent().getStringExtra("endereco"));

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.addMarker(new MarkerOptions().position(destino).title(titulo));
        // With no fix the tracker keeps 0,0, so the position is known only when it is not 0,0.
        if (Splash.gps != null && (Splash.gps.getLatitude() != 0 || Splash.gps.getLongitude() != 0))
            googleMap.addMarker(new MarkerOptions().position(new LatLng(Splash.gps.getLatitude(), Splash.gps.getLongitude())).title("Você está aqui"));
        // The camera centres on the destination at zoom 15, even when the user's marker is also on
        // the map.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destino, 15));
    }
}
