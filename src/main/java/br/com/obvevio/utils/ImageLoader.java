package br.com.obvevio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.URL;

/**
 * Downloads an image off the UI thread and shows it in an ImageView. On a failure the view keeps
 * what it shows.
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String url, final ImageView imageView) {
        imageView.setTag(url);
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    byte[] dados = Utils.ler(new URL(params[0]).openStream());
                    return BitmapFactory.decodeByteArray(dados, 0, dados.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A recycled row may show another url by now.
                if (bitmap != null && url.equals(imageView.getTag()))
                    imageView.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
