/*
 * Asks for location and external-storage permissions before moving on to Splash. On Android M and
 * later, checkPermissions requests whatever is missing, and the screen waits for
 * onRequestPermissionsResult before continuing. If nothing is missing, or on older versions,
 * Splash starts at once.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissoes extends Activity {
    /**
     * These are dangerous permissions, which need a runtime grant from Android M on; below M they
     * are granted at install.
     */
    String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        Log.i("JSON", "permissoes");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissions()) {
                startActivity(new Intent(this, Splash.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, Splash.class));
            finish();
        }
        // While the permission request is pending, this screen stays to receive the answer.
    }

    // Requests any permission not yet granted; returns true when all are already granted.
    private boolean checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String per : this.permissions) {
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(per);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            // The request code 0 is not checked in the callback.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 0);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Moves on to Splash whatever the user answered; grantResults is not read, so a denied
        // permission doesn't stop the app from continuing.
        startActivity(new Intent(this, Splash.class));
        finish();
    }
}
