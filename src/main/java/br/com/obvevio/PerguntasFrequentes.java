/*
 * Shows the FAQ list. When a network is available, onCreate requests the "perguntas_frequentes"
 * action, and carregaLista parses the XML reply into question/answer maps shown by
 * AdapterPerguntasFrequentes. An error element in the reply shows its message instead of the list.
 * Tapping a row toggles the visibility of that row's answer view.
 */
package br.com.obvevio;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obvevio.adapters.AdapterPerguntasFrequentes;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PerguntasFrequentes extends Activity {
    ListView lista;
    /**
     * One map per perguntas element with keys pergunta and resposta; it is cleared before each
     * parse, so a repeat load doesn't duplicate rows.
     */
    private ArrayList<HashMap<String, String>> listPerguntas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.perguntas_frequentes);
        this.lista = (ListView) findViewById(R.id.lista);
        // Without a network nothing is requested and no message is shown; the list simply stays
        // empty.
        if (Utils.isNetworkAvailable(this)) {
            String url = Uri.parse(Utils.URL).buildUpon().appendQueryParameter("action", "perguntas_frequentes").build().toString();
            new carregaLista().execute(url);
        }
        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void showToast(int type, String title, String message) {
        new SweetAlertDialog(this, type).setTitleText(title).setContentText(message).show();
    }

    class carregaLista extends AsyncTask<String, Void, String> {
        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog is shown before super.onPreExecute here; the order has no effect, because
            // AsyncTask's base onPreExecute does nothing.
            this.dialog = new SweetAlertDialog(PerguntasFrequentes.this, SweetAlertDialog.PROGRESS_TYPE);
            this.dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            this.dialog.setTitleText("Carregando");
            this.dialog.setCancelable(false);
            this.dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The fetch runs here on a worker thread; the raw reply goes to onPostExecute.
            return Utils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so every branch below leaves no progress dialog open.
            this.dialog.dismiss();
            if (result == null || result.length() == 0) {
                showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
            } else {
                try {
                    listPerguntas.clear();
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result);
                    // An error element takes priority: its message is shown, and the list adapter
                    // is not replaced.
                    NodeList items = doc.getElementsByTagName("error");
                    if (items.getLength() > 0) {
                        Element e = (Element) items.item(0);
                        showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", parser.getValue(e, "message"));
                    } else {
                        NodeList nodes = doc.getElementsByTagName("perguntas");
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Element e = (Element) nodes.item(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("pergunta", parser.getValue(e, "pergunta"));
                            map.put("resposta", parser.getValue(e, "resposta"));
                            listPerguntas.add(map);
                        }
                        AdapterPerguntasFrequentes adapter = new AdapterPerguntasFrequentes(getApplicationContext(), listPerguntas);
                        lista.setAdapter(adapter);
                        // Tapping a question toggles its answer
                        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                // Looks up the answer view inside the tapped row (arg1), so only
                                // that row changes.
                                TextView resposta = (TextView) arg1.findViewById(R.id.resposta);
                                // GONE also frees the answer's space in the row.
                                if (resposta.getVisibility() == View.VISIBLE) {
                                    resposta.setVisibility(View.GONE);
                                } else {
                                    resposta.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any parse or cast failure shows the same no-results message as an empty
                    // reply.
                    e.printStackTrace();
                    showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
                }
            }
        }
    }
}
