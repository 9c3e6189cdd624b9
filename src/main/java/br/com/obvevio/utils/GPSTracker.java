/*
 * Reads a position once, in the constructor, and keeps it; nothing here updates it later. The
 * network provider's last fix is tried first and the GPS provider's only when that gives none;
 * with neither, latitude and longitude stay 0. canGetLocation only reports whether either provider
 * was enabled at construction. showSettingsAlert is a separate dialog that sends the user to the
 * system location settings.
 */
package br.com.obvevio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The user's last known position, from the GPS or the network provider.
 */
public class GPSTracker {

    private boolean canGetLocation;
    private double latitude, longitude;

    public GPSTracker(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // A provider can be enabled and still have no last fix, so this can be true while the
            // position is 0,0.
            canGetLocation = gps || network;

            Location location = null;
            if (network)
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Reached only when the network provider gave no fix or is disabled.
            if (location == null && gps)
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (Exception e) {
            // Without the location permission the position stays unknown.
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The context is passed in because the dialog needs one that can show windows and start the
     * settings screen.
     */
    public void showSettingsAlert(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Atenção!").setMessage("Por favor clique em configurações e ative o GPS para utilizar esta função.");
        builder.setPositiveButton("Configurações", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
