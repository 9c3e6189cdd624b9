/*
 * Shows the subscription plans in a grid. On start, if the network is up, it builds an
 * action=planos query on Utils.URL and hands it to the carregaLista task. The task fetches the
 * reply off the UI thread behind a progress dialog that cannot be cancelled, parses it as XML, and
 * then either shows the server's error message or fills listPlanos and binds it to the grid
 * through AdapterPlanos. Tapping a plan asks for confirmation, then opens a web page for that
 * plan's id. listPlanos is shared by the parse step and the click handler, and the handler reads
 * it by grid position.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obvevio.adapters.AdapterPlanos;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Assine extends Activity {

    GridView lista;
    /**
     * Holds one map per plan with keys id, nome, valor and dias. The adapter and the click handler
     * both index it by the same position, so its order must match what the grid shows.
     */
    private ArrayList<HashMap<String, String>> listPlanos = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.assine);
        Uri.Builder builder;

        lista = (GridView) findViewById(R.id.lista);

        // With no network, nothing is requested and no message appears, so the grid stays empty
        // and only the back button responds.
        if (Utils.isNetworkAvailable(Assine.this)) {
            builder = Uri.parse(Utils.URL).buildUpon();
            builder.appendQueryParameter("action", "planos");
            new carregaLista().execute(builder.build().toString());
        }

        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Despite its name, this opens a SweetAlertDialog of the given type, such as ERROR_TYPE,
     * rather than an Android toast. It has to run on the UI thread, which is true for every caller
     * here.
     */
    public void showToast(int code, String title, String text) {
        new SweetAlertDialog(this, code).setTitleText(title).setContentText(text).show();
    }

    /**
     * Builds a vertical LinearLayout and four white TextViews: a 12sp label, the assinatura value
     * at 56sp, a 16sp MESES label, and the meses_5 text at 16sp on a red background with 5px
     * padding.
     */
    private void gera_campo(String assinatura, String meses_5) {

        LinearLayout ll_campo;
        TextView tv, tv2, tv3, tv4;
        LinearLayout.LayoutParams llp, lp;

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(20, 5, 20, 5);

        ll_campo = new LinearLayout(getApplicationContext());
        ll_campo.setOrientation(LinearLayout.VERTICAL);
        ll_campo.setLayoutParams(llp);

        // Weight 0.1 with MATCH_PARENT in both directions. This single params object is passed to
        // every TextView below.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f);
        lp.setMargins(0, 5, 0, 0);

        tv = new TextView(getApplicationContext());
        tv.setTextSize(12);
        tv.setTextColor(0xffffffff);
        tv.setText("Assinatura");
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(lp);

        tv2 = new TextView(getApplicationContext());
        tv2.setTextSize(56);
        tv2.setTextColor(0xffffffff);
        tv2.setText(assinatura);
        tv2.setGravity(Gravity.CENTER_VERTICAL);
        lp.setMargins(0, 0, 0, 0);
        tv2.setLayoutParams(lp);

        tv3 = new TextView(getApplicationContext());
        tv3.setTextSize(16);
        tv3.setTextColor(0xffffffff);
        tv3.setText("MESES");
        tv3.setGravity(Gravity.CENTER_VERTICAL);
        lp.setMargins(0, 0, 0, 0);
        tv3.setLayoutParams(lp);

        tv4 = new TextView(getApplicationContext());
        tv4.setTextSize(16);
        tv4.setTextColor(0xffffffff);
        tv4.setBackgroundColor(Color.parseColor("#EA2D36"));
        tv4.setPadding(5, 5, 5, 5);
        tv4.setText(meses_5);
        tv4.setGravity(Gravity.CENTER_VERTICAL);
        lp.setMargins(5, 5, 5, 0);
        tv4.setLayoutParams(lp);

        tv = new TextView(getApplicationContext());
        tv.setTextSize(12);
        tv.setTextColor(0xffffffff);
        tv.setText("Assinatura");
        tv.setGravity(Gravity.CENTER_VERTICAL);
        lp.setMargins(0, 5, 0, 0);
        tv.setLayoutParams(lp);
    }

    /**
     * Loads the plan list. The URL given to execute is the only parameter read, and the result
     * string is handled on the UI thread in onPostExecute.
     */
    class carregaLista extends AsyncTask<String, Void, String> {
        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new SweetAlertDialog(Assine.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            dialog.setTitleText("Carregando");
            // The user cannot dismiss this with back or an outside touch, and onPostExecute is the
            // only place that dismisses it.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... parameter) {
            // Runs on a background thread and uses only parameter[0]. A null or empty return is
            // treated as no results.
            return Utils.getJSONString(parameter[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if (result != null && result.length() != 0) {
                try {
                    // Cleared before parsing so that a repeated load replaces the plans instead of
                    // appending to them.
                    listPlanos.clear();
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result);

                    // An error element anywhere in the reply takes precedence. Its message child
                    // is shown and the plan list stays empty, because it was just cleared.
                    NodeList nl = doc.getElementsByTagName("error");

                    if(nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", parser.getValue(e, "message"));
                    } else {

                        nl = doc.getElementsByTagName("planos");
                        // Each planos element becomes one map. With zero such elements, the grid
                        // gets an empty adapter and shows nothing, and no message appears.
                        for(int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", parser.getValue(e, "id"));
                            map.put("nome", parser.getValue(e, "nome"));
                            map.put("valor", parser.getValue(e, "valor"));
                            map.put("dias", parser.getValue(e, "dias"));

                            listPlanos.add(map);
                        }

                        AdapterPlanos adapter = new AdapterPlanos(getApplicationContext(), listPlanos);
                        lista.setAdapter(adapter);

                        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                                new SweetAlertDialog(Assine.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Atenção")
                                        .setContentText("Você será redirecionado para o nosso site e utilizará uma plataforma segura de pagamento. Deseja continuar?")
                                        .setCancelText("Cancelar")
                                        .setConfirmText("Continuar")
                                        .showCancelButton(true)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                // The chosen plan's id becomes the plano query value
                                                // on a fixed address, and ACTION_VIEW lets the
                                                // system choose an app to open it.
                                                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.assinaturas.example/assinar_club?plano=" + listPlanos.get(i).get("id")));
                                                startActivity(link);
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A reply that can't be read is reported as no results. The dialog is already
                    // gone and the grid keeps whatever adapter it had before.
                    e.printStackTrace();
                    showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
                }
            } else {
                // A null or empty reply from the fetch ends here, with the same no-results message
                // as a parse failure.
                showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
            }
        }
    }
}
