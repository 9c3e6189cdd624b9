/*
 * Shows the signed-in user's profile and purchase statement. onCreate fills name, e-mail and phone
 * from UserPrefs and, when a "usuario_facebook" value is stored, downloads the profile picture in
 * the background. When a network is available it also requests the "extrato" action for the stored
 * user id. The carregaLista task parses the reply as XML: an error element shows its message;
 * otherwise the resumo_total values fill three text views and each compras element becomes a row
 * rendered by AdapterExtrato. Both edit controls open EditarPerfil, and goback closes the screen.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obvevio.adapters.AdapterExtrato;
import br.com.obvevio.utils.UserPrefs;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MeuPerfil extends Activity {
    TextView email;
    ImageView foto;
    TextView nome;
    TextView telefone;
    TextView total_economizado;
    TextView total_pago;
    TextView total_sem_desconto;
    /**
     * Rows for AdapterExtrato, one map per compras element, with keys id, valor, desconto,
     * tipo_desconto, total, anunciante and data; each value is whatever parser.getValue returned,
     * stored as Object.
     */
    private ArrayList<HashMap<String, Object>> listExtrato = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meu_perfil);
        this.foto = (ImageView) findViewById(R.id.usuario_imagem);
        this.nome = (TextView) findViewById(R.id.usuario_nome);
        this.email = (TextView) findViewById(R.id.usuario_email);
        this.telefone = (TextView) findViewById(R.id.usuario_telefone);
        // These values come straight from UserPrefs, so the screen shows what was last saved there
        // rather than data from this screen's request.
        this.nome.setText(UserPrefs.get(getApplicationContext(), "usuario_nome"));
        this.email.setText(UserPrefs.get(getApplicationContext(), "usuario_email"));
        this.telefone.setText(UserPrefs.get(getApplicationContext(), "usuario_telefone"));
        if (UserPrefs.has(getApplicationContext(), "usuario_facebook")) {
            new loadProfilePicture().execute(UserPrefs.get(getApplicationContext(), "usuario_facebook"));
        }
        // The total views are bound before the task starts, since its onPostExecute writes into
        // them.
        this.total_sem_desconto = (TextView) findViewById(R.id.total_sem_desconto);
        this.total_pago = (TextView) findViewById(R.id.total_pago);
        this.total_economizado = (TextView) findViewById(R.id.total_economizado);
        if (Utils.isNetworkAvailable(this)) {
            // Adds action=extrato and user=<stored id> to Utils.URL; appendQueryParameter encodes
            // the values, so for id 42 the query gains action=extrato&user=42.
            String uri = Uri.parse(Utils.URL).buildUpon().appendQueryParameter("action", "extrato").appendQueryParameter("user", UserPrefs.get(getApplicationContext(), "usuario_id")).build().toString();
            new carregaLista().execute(uri);
        } else {
            // Offline, no request is sent and the statement list stays empty.
            showToast(SweetAlertDialog.ERROR_TYPE, "Sem conexão!", "Por favor, conecte a internet!");
        }
        // The edit button and the edit icon both open the same EditarPerfil screen.
        findViewById(R.id.editar_perfil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(), EditarPerfil.class));
            }
        });
        findViewById(R.id.icon_editar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(), EditarPerfil.class));
            }
        });
        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * Shows a dialog rather than a toast; type picks the SweetAlertDialog style.
     */
    public void showToast(int type, String title, String message) {
        new SweetAlertDialog(this, type).setTitleText(title).setContentText(message).show();
    }

    // Downloads the Facebook profile picture for the given user id.
    class loadProfilePicture extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                URL url = new URL("https://graph.facebook.com/" + params[0] + "/picture?type=large");
                URLConnection connection = url.openConnection();
                InputStream in = connection.getInputStream();
                // decodeStream returns null when the bytes can't be decoded as an image, and that
                // case is handled the same way as a failed download.
                Bitmap myBitmap = BitmapFactory.decodeStream(in);
                in.close();
                return myBitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                foto.setImageBitmap(result);
            }
        }
    }

    class carregaLista extends AsyncTask<String, Void, String> {
        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so it stays until onPostExecute dismisses it.
            this.dialog = new SweetAlertDialog(MeuPerfil.this, SweetAlertDialog.PROGRESS_TYPE);
            this.dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            this.dialog.setTitleText("Carregando");
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The fetch runs here on a worker thread; the raw reply text is handed to
            // onPostExecute on the UI thread.
            return Utils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so every branch below, errors included, leaves no
            // progress dialog open.
            this.dialog.dismiss();
            // A null or empty reply is treated as "no results" rather than as a connection error.
            if (result == null || result.length() == 0) {
                showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
                return;
            }
            try {
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(result);
                // An error element anywhere in the reply takes priority: its message is shown and
                // neither the totals nor the list are filled.
                NodeList items = doc.getElementsByTagName("error");
                if (items.getLength() > 0) {
                    Element e = (Element) items.item(0);
                    showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", parser.getValue(e, "message"));
                } else {
                    NodeList resumo = doc.getElementsByTagName("resumo_total");
                    // Totals are optional; without a resumo_total element the three views keep
                    // their previous text.
                    if (resumo.getLength() > 0) {
                        Element e = (Element) resumo.item(0);
                        total_sem_desconto.setText(parser.getValue(e, "total_sem_desconto"));
                        total_pago.setText(parser.getValue(e, "total_pago"));
                        total_economizado.setText(parser.getValue(e, "total_economizado"));
                    }
                    // Each compras element becomes one row; with none, the adapter gets an empty
                    // list and the list view shows nothing.
                    NodeList nodes = doc.getElementsByTagName("compras");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", parser.getValue(e, "id"));
                        map.put("valor", parser.getValue(e, "valor"));
                        map.put("desconto", parser.getValue(e, "desconto"));
                        map.put("tipo_desconto", parser.getValue(e, "tipo_desconto"));
                        map.put("total", parser.getValue(e, "total"));
                        map.put("anunciante", parser.getValue(e, "anunciante"));
                        map.put("data", parser.getValue(e, "data"));
                        listExtrato.add(map);
                    }
                    AdapterExtrato adapter = new AdapterExtrato(getApplicationContext(), listExtrato);
                    ListView lista = (ListView) findViewById(R.id.lista);
                    lista.setAdapter(adapter);
                }
            } catch (Exception e) {
                // Any parse or cast failure is reported with the same no-results message as an
                // empty reply.
                e.printStackTrace();
                showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
            }
        }
    }
}
