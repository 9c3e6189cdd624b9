/*
 * Lets the user pick a city, filtered by state, and returns it to the calling activity. onCreate
 * requests the "cidades" action, and carregaCidades parses the single XML reply into both
 * listCidades and listEstados. It lists every city first and fills the state spinner behind a
 * placeholder entry. Choosing a state calls changeCidades, which rebuilds listCidadesByEstado and
 * swaps in a new adapter and click listener for the list. Tapping a city sets RESULT_OK with the
 * cidade and cidade_id extras, saves usuario_cidade_id in UserPrefs and finishes.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import br.com.obvevio.adapters.AdapterCidades;
import br.com.obvevio.adapters.ArrayAdapterCidades;
import br.com.obvevio.utils.UserPrefs;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MudarLocal extends Activity {
    ListView cidade;
    Spinner estado;
    Intent it;
    /**
     * State entries with id and nome; index 0 is the placeholder with id -1, so spinner positions
     * map one-to-one onto this list.
     */
    private ArrayList<HashMap<String, String>> listEstados = new ArrayList<>();
    /**
     * Every city from the reply, each with id, nome and estado; it is only read when filtering,
     * never trimmed in place.
     */
    private ArrayList<HashMap<String, String>> listCidades = new ArrayList<>();
    /**
     * The subset of listCidades for the selected state; it is refilled on each change, and the
     * filtered click listener reads from it by position.
     */
    private ArrayList<HashMap<String, String>> listCidadesByEstado = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mudar_local);
        this.it = getIntent();
        this.estado = (Spinner) findViewById(R.id.estado);
        this.cidade = (ListView) findViewById(R.id.lista);
        // One request returns both cities and states, and both lists are filled from the same
        // reply.
        String url = Uri.parse(Utils.URL).buildUpon().appendQueryParameter("action", "cidades").appendQueryParameter("todas", "false").build().toString();
        new carregaCidades().execute(url);
        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    // Shows only the cities of the selected state; picking one returns it and stores it as the user's city.
    private void changeCidades(String id) {
        // Clearing first keeps the cities of a previously chosen state out of the new list.
        this.listCidadesByEstado.clear();
        this.cidade.setClickable(false);
        for (HashMap<String, String> c : this.listCidades) {
            // Matches state ids by string equality, so choosing the placeholder keeps only cities
            // whose estado is "-1". A city map with a null estado throws here, and the catch in
            // onItemSelected logs it.
            if (c.get("estado").equals(id)) {
                this.listCidadesByEstado.add(c);
            }
        }
        // A new adapter over the filtered list replaces the one showing all cities.
        AdapterCidades adapterCidade = new AdapterCidades(this, this.listCidadesByEstado);
        this.cidade.setAdapter(adapterCidade);
        // Replacing the listener is needed because positions now index listCidadesByEstado; the
        // earlier listener would read the same position from listCidades.
        this.cidade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent data = new Intent();
                data.putExtra("cidade", listCidadesByEstado.get(arg2).get("nome"));
                data.putExtra("cidade_id", listCidadesByEstado.get(arg2).get("id"));
                // The caller receives the extras "cidade" and "cidade_id".
                setResult(Activity.RESULT_OK, data);
                // The choice is saved as well as returned, so it reaches UserPrefs even if the
                // caller ignores the result.
                UserPrefs.save(getApplicationContext(), "usuario_cidade_id", listCidadesByEstado.get(arg2).get("id"));
                finish();
            }
        });
    }

    public void showToast(int type, String title, String message) {
        new SweetAlertDialog(this, type).setTitleText(title).setContentText(message).show();
    }

    class carregaCidades extends AsyncTask<String, Void, String> {
        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog = new SweetAlertDialog(MudarLocal.this, SweetAlertDialog.PROGRESS_TYPE);
            this.dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            this.dialog.setTitleText("Carregando");
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return Utils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch, so the progress dialog never outlives the
            // task.
            this.dialog.dismiss();
            Log.i("JSON", String.valueOf(result));
            if (result == null || result.length() == 0) {
                showToast(SweetAlertDialog.ERROR_TYPE, "", "Nenhum resultado encontrado!");
                return;
            }
            try {
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(result);
                NodeList items = doc.getElementsByTagName("error");
                if (items.getLength() > 0) {
                    Element e = (Element) items.item(0);
                    showToast(SweetAlertDialog.ERROR_TYPE, "", parser.getValue(e, "message"));
                } else {
                    // Each cidades element becomes one map; a missing child yields whatever
                    // parser.getValue returns for it.
                    NodeList nodes = doc.getElementsByTagName("cidades");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", parser.getValue(e, "id"));
                        map.put("nome", parser.getValue(e, "nome"));
                        map.put("estado", parser.getValue(e, "estado"));
                        listCidades.add(map);
                    }
                    // Until a state is chosen, every city is listed.
                    AdapterCidades adapterCidade = new AdapterCidades(MudarLocal.this, listCidades);
                    cidade.setAdapter(adapterCidade);
                    cidade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            Intent data = new Intent();
                            // arg2 is a position in listCidades, the list shown before a state is
                            // chosen.
                            data.putExtra("cidade", listCidades.get(arg2).get("nome"));
                            data.putExtra("cidade_id", listCidades.get(arg2).get("id"));
                            setResult(Activity.RESULT_OK, data);
                            UserPrefs.save(getApplicationContext(), "usuario_cidade_id", listCidades.get(arg2).get("id"));
                            finish();
                        }
                    });
                    // Placeholder entry shown first in the state spinner
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The id -1 marks the placeholder, and it is passed to changeCidades like any
                    // real state id.
                    map.put("id", "-1");
                    map.put("nome", "Selecione o Estado:");
                    listEstados.add(map);
                    NodeList estados = doc.getElementsByTagName("estados");
                    for (int i = 0; i < estados.getLength(); i++) {
                        Element e = (Element) estados.item(i);
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("id", parser.getValue(e, "id"));
                        item.put("nome", parser.getValue(e, "nome"));
                        listEstados.add(item);
                    }
                    // The spinner adapter is built over listEstados with the simple city row
                    // layout.
                    ArrayAdapterCidades adapter = new ArrayAdapterCidades(MudarLocal.this, R.layout.rowlist_cidade_simple, listEstados);
                    estado.setAdapter(adapter);
                    estado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            // A Spinner also reports its initial selection once it is laid out, so
                            // changeCidades runs for the placeholder as well; the catch keeps a
                            // failed filter from propagating out of the listener.
                            try {
                                // arg2 indexes listEstados, which the spinner shows in the same
                                // order.
                                changeCidades(listEstados.get(arg2).get("id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            } catch (Exception e) {
                // A malformed reply or a failed cast ends here with the generic no-results
                // message.
                e.printStackTrace();
                showToast(SweetAlertDialog.ERROR_TYPE, "", "Nenhum resultado encontrado!");
            }
        }
    }
}
