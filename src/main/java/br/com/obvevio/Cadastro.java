/*
 * Registration form. It prefills name and email from the starting Intent, keeps an optional
 * facebook value, and loads every state and city in one request (action=cidades, todas=true)
 * through carregaCidades. Choosing a state filters the city spinner via changeCidades, which reads
 * the listCidades filled by that load. The send button first checks the form with preenchido, then
 * builds an action=cadastro query from the fields and the ids behind both spinners, and runs
 * cadastroRecuperar. On success, the returned user data is stored with UserPrefs and MainActivity
 * replaces this screen. Ids are read by spinner position, so positions and lists must stay
 * aligned.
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
import android.widget.EditText;
import android.widget.Spinner;

import br.com.obvevio.adapters.ArrayAdapterCidades;
import br.com.obvevio.utils.Mask;
import br.com.obvevio.utils.UserPrefs;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Cadastro extends Activity {

    Intent it;
    /**
     * Stays null unless the starting Intent carries a facebook extra, and only then is it sent
     * with the registration.
     */
    String facebook = null;
    EditText nome, telefone, endereco, numero, bairro, cep, email, cpf;
    Spinner estado, cidade;
    /**
     * Index 0 is the Estado: placeholder with id -1, followed by the states in reply order. It
     * backs the estado spinner, so spinner position equals list index.
     */
    private ArrayList<HashMap<String, String>> listEstados = new ArrayList<HashMap<String, String>>();
    /**
     * Every city from the load, preceded by a Cidade: placeholder whose estado is -1. It is never
     * shown directly; it is only filtered into listCidadesByEstado.
     */
    private ArrayList<HashMap<String, String>> listCidades = new ArrayList<HashMap<String, String>>();
    /**
     * The cities of the selected state. changeCidades rebuilds it on each state selection and
     * hands this same list object to every new adapter, and the send handler reads it by position.
     */
    private ArrayList<HashMap<String, String>> listCidadesByEstado = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cadastro);
        Uri.Builder builder;

        it = getIntent();

        nome = (EditText) findViewById(R.id.nome);
        telefone = (EditText) findViewById(R.id.telefone);
        // The watcher from Mask.insert runs on every edit of the field, and the value sent later
        // is whatever the field holds after it has run.
        telefone.addTextChangedListener(Mask.insert("(##)#####-####", telefone));
        endereco = (EditText) findViewById(R.id.endereco);
        numero = (EditText) findViewById(R.id.numero);
        bairro = (EditText) findViewById(R.id.bairro);
        cep = (EditText) findViewById(R.id.cep);
        cep.addTextChangedListener(Mask.insert("#####-###", cep));
        email = (EditText) findViewById(R.id.email);
        cpf = (EditText) findViewById(R.id.cpf);
        estado = (Spinner) findViewById(R.id.estado);
        cidade = (Spinner) findViewById(R.id.cidade);

        if(it.hasExtra("nome")) {
            nome.setText(it.getStringExtra("nome"));
        }

        if(it.hasExtra("email")) {
            email.setText(it.getStringExtra("email"));
        }

        if(it.hasExtra("facebook")) {
            facebook = it.getStringExtra("facebook");
        }

        // Unlike the plan screen, this load starts without a network check. A failed or empty
        // fetch shows the no-results message.
        builder = Uri.parse(Utils.URL).buildUpon();
        builder.appendQueryParameter("action", "cidades");
        builder.appendQueryParameter("todas", "true");
        new carregaCidades().execute(builder.build().toString());

        findViewById(R.id.enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // preenchido returns true when a required field is blank, so true means stop here.
                // The error marks are already set on the fields.
                if(preenchido()) {
                    return;
                }

                if (Utils.isNetworkAvailable(Cadastro.this)) {
                    Uri.Builder builder = Uri.parse(Utils.URL).buildUpon();

                    builder.appendQueryParameter("action", "cadastro");
                    builder.appendQueryParameter("nome", nome.getText().toString());
                    builder.appendQueryParameter("telefone", telefone.getText().toString());
                    builder.appendQueryParameter("endereco", endereco.getText().toString());
                    builder.appendQueryParameter("numero", numero.getText().toString());
                    builder.appendQueryParameter("bairro", bairro.getText().toString());
                    builder.appendQueryParameter("cep", cep.getText().toString());
                    builder.appendQueryParameter("email", email.getText().toString());
                    builder.appendQueryParameter("cpf", cpf.getText().toString());
                    // Both ids are read from the lists backing the spinners, using the selected
                    // position. Index 0 in each list is the placeholder row with id "-1", which is
                    // also sent when no row is selected (nothing loaded, or a state with no cities).
                    builder.appendQueryParameter("cidade", cidade.getSelectedItemPosition() < 0 ? "-1" : listCidadesByEstado.get(cidade.getSelectedItemPosition()).get("id"));
                    builder.appendQueryParameter("estado", estado.getSelectedItemPosition() < 0 ? "-1" : listEstados.get(estado.getSelectedItemPosition()).get("id"));
                    if (facebook != null)
                        builder.appendQueryParameter("facebook", facebook);

                    new cadastroRecuperar().execute(builder.build().toString());
                    // Logs the same URL that was just handed to the task.
                    Log.i("JSON", builder.build().toString());
                } else {
                    showToast(SweetAlertDialog.ERROR_TYPE, "", "Por favor, conecte a internet !");
                }
            }
        });

        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Checks nome, email, cpf, endereco, numero, bairro and cep for text other than whitespace;
     * telefone and both spinners are not checked. Every blank field gets its own error instead of
     * stopping at the first one. The result is true when at least one is blank: an empty email
     * alone gives true, and a form with all seven filled gives false.
     */
    private boolean preenchido() {
        boolean b = false;

        if(nome.getText().toString().trim().length() == 0) {
            nome.setError("Este campo deve ser preenchido!");
            b = true;
        }

        if(email.getText().toString().trim().length() == 0) {
            email.setError("Este campo deve ser preenchido!");
            b = true;
        }

        if(cpf.getText().toString().trim().length() == 0) {
            cpf.setError("Este campo deve ser preenchido!");
            b = true;
        }

        if(endereco.getText().toString().trim().length() == 0) {
            endereco.setError("Este campo deve ser preenchido!");
            b = true;
        }

        if(numero.getText().toString().trim().length() == 0) {
            numero.setError("Este campo deve ser preenchido!");
            b = true;
        }

        if(bairro.getText().toString().trim().length() == 0) {
            bairro.setError("Este campo deve ser preenchido!");
            b = true;
        }

        if(cep.getText().toString().trim().length() == 0) {
            cep.setError("Este campo deve ser preenchido!");
            b = true;
        }

        return b;
    }

    /**
     * estado is a state id, and cities match it by exact string equality of their estado value.
     * For a real state, the list holds only that state's cities, without the Cidade: placeholder.
     * For the placeholder id -1 it holds just the Cidade: row, since that is the only city with
     * estado -1. A state with no cities gives an empty spinner.
     */
    private void changeCidades(String estado) {
        listCidadesByEstado.clear();
        // Clicks are off while the list and adapter are swapped, and turned back on once the new
        // adapter is set.
        cidade.setClickable(false);

        for (HashMap<String, String> itemCidades: listCidades) {
            if(itemCidades.get("estado").equals(estado)) {
                listCidadesByEstado.add(itemCidades);
            }
        }

        ArrayAdapterCidades adapter = new ArrayAdapterCidades(Cadastro.this, R.layout.rowlist_cidade_simple, listCidadesByEstado);
        cidade.setAdapter(adapter);
        cidade.setClickable(true);
    }

    public void showToast(int code, String title, String text) {
        new SweetAlertDialog(this, code).setTitleText(title).setContentText(text).show();
    }

    /**
     * Loads states and cities together in one request. Both lists are only appended to, never
     * cleared, so they are meant to be filled once.
     */
    class carregaCidades extends  AsyncTask<String, Void, String> {

        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new SweetAlertDialog(Cadastro.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            dialog.setTitleText("Carregando");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... parameter) {
            return Utils.getJSONString(parameter[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing. An exception below is only printed, and no message is
            // shown for it.
            dialog.dismiss();

            if (result != null && result.length() != 0) {
                try {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result);

                    NodeList nl = doc.getElementsByTagName("error");

                    // If the reply has an error element, its message is shown and neither list is
                    // filled, so sending later reports -1 for both ids.
                    if(nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        showToast(SweetAlertDialog.ERROR_TYPE ,"", parser.getValue(e, "message"));
                    } else {

                        HashMap<String, String> map = new HashMap<String, String>();

                        // Added first so it sits at position 0. Its estado of -1 makes it the only
                        // row changeCidades keeps for the placeholder state.
                        map.put("id", "-1");
                        map.put("nome", "Cidade:");
                        map.put("estado", "-1");

                        listCidades.add(map);

                        nl = doc.getElementsByTagName("cidades");

                        for (int i = 0; i < nl.getLength(); i++) {

                            // create new HashMap
                            HashMap<String, String> cidade = new HashMap<String, String>();
                            Element e = (Element) nl.item(i);
                            // adding each child node to HashMap key => value

                            cidade.put("id", parser.getValue(e, "id"));
                            cidade.put("nome", parser.getValue(e, "nome"));
                            cidade.put("estado", parser.getValue(e, "estado"));

                            listCidades.add(cidade);
                        }

                        // cidade here is the spinner field, because the loop's local map of the
                        // same name is out of scope. Clicks stay off until changeCidades runs.
                        cidade.setClickable(false);

                        map = new HashMap<String, String>();

                        map.put("id", "-1");
                        map.put("nome", "Estado:");

                        listEstados.add(map);

                        nl = doc.getElementsByTagName("estados");

                        for (int i = 0; i < nl.getLength(); i++) {

                            // create new HashMap
                            HashMap<String, String> cont = new HashMap<String, String>();
                            Element e = (Element) nl.item(i);
                            // adding each child node to HashMap key => value

                            cont.put("id", parser.getValue(e, "id"));
                            cont.put("nome", parser.getValue(e, "nome"));

                            listEstados.add(cont);
                        }

                        ArrayAdapterCidades adapter = new ArrayAdapterCidades(Cadastro.this, R.layout.rowlist_cidade_simple, listEstados);
                        estado.setAdapter(adapter);

                        // Attached after the adapter is set. The spinner's first selection at
                        // position 0 runs changeCidades with id -1, which shows only the Cidade:
                        // row.
                        estado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    // i is the spinner position, which equals the listEstados
                                    // index because that list backs the adapter.
                                    changeCidades(listEstados.get(i).get("id"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) { }
                        });

                        // Prefills street, number and postal code from the first entry of
                        // Login.address. This runs after both adapters are in place, so an
                        // exception here only skips the prefill.
                        if(Login.address.get(0) != null) {
                            endereco.setText(Login.address.get(0).getThoroughfare());
                            numero.setText(Login.address.get(0).getFeatureName());
                            cep.setText(Login.address.get(0).getPostalCode());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showToast(SweetAlertDialog.ERROR_TYPE, "", "Nenhum resultado encontrado!");
            }
        }
    }

    /**
     * Sends the registration built by the click handler. On success it stores the returned user
     * and moves to MainActivity.
     */
    class cadastroRecuperar extends  AsyncTask<String, Void, String> {

        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new SweetAlertDialog(Cadastro.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            dialog.setTitleText("Carregando");
            dialog.setContentText("Enviando dados para o servidor, aguarde!");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... parameter) {
            return Utils.getJSONString(parameter[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if (result != null && result.length() != 0) {
                try {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result);

                    NodeList nl = doc.getElementsByTagName("error");

                    if(nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        showToast(SweetAlertDialog.ERROR_TYPE, "", parser.getValue(e, "message"));
                    } else {

                        // Only the first usuario element is read. Its id, nome, email and cpf are
                        // saved under usuario_* keys.
                        Element e = (Element) doc.getElementsByTagName("usuario").item(0);

                        UserPrefs.save(getApplicationContext(), "usuario_id", parser.getValue(e, "id"));

                        // usuario_facebook is written only when the reply's facebook value is
                        // non-empty; otherwise this code leaves that key untouched.
                        if(!parser.getValue(e, "facebook").equals("")) {
                            UserPrefs.save(getApplicationContext(),"usuario_facebook", parser.getValue(e, "facebook"));
                        }

                        UserPrefs.save(getApplicationContext(),"usuario_nome", parser.getValue(e, "nome"));
                        UserPrefs.save(getApplicationContext(), "usuario_email", parser.getValue(e,"email"));
                        UserPrefs.save(getApplicationContext(), "usuario_cpf", parser.getValue(e,"cpf"));

                        // Calling finish after startActivity removes this form from the back
                        // stack, so pressing back in MainActivity does not return here.
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while parsing or saving ends here. Values that UserPrefs
                    // already wrote before the exception stay saved, and the screen does not
                    // change.
                    showToast(SweetAlertDialog.ERROR_TYPE, "", "Erro ao verificar informações, tente novamente mais tarde!");
                }
            } else {
                showToast(SweetAlertDialog.ERROR_TYPE, "", "Erro ao verificar informações, tente novamente mais tarde!");
            }
        }
    }
}
