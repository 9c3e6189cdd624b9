package br.com.obvevio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * The server's base address comes from the system property "obvevio.servidor", read once.
     * Runs and tests point it at the stub server on this machine.
     */
    private static final String SERVIDOR = System.getProperty("obvevio.servidor", "https://www.portal.example/");
    public static final String URL = SERVIDOR + "webservice";
    public static final String URL_UPLOADS = SERVIDOR + "uploads/";

    /**
     * Plain HTTP GET. Returns the body as UTF-8 text, or null when the request fails.
     */
    public static String getJSONString(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                return new String(ler(conn.getInputStream()), "UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] ler(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
