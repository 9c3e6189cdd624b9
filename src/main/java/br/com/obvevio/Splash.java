package br.com.obvevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import br.com.obvevio.utils.GPSTracker;
import br.com.obvevio.utils.UserPrefs;

/**
 * Creates the location tracker that the other screens share, then opens MainActivity for a saved
 * user, or Login.
 */
public class Splash extends Activity {

    public static GPSTracker gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        gps = new GPSTracker(getApplicationContext());

        if (UserPrefs.has(getApplicationContext(), "usuario_id"))
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        else
            startActivity(new Intent(getApplicationContext(), Login.class));
        finish();
    }
}
