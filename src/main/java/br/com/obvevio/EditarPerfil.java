/*
 * Loads the signed-in user's profile and the city and state lists from the server, fills the form,
 * and sends edits back. onCreate builds a request from the stored usuario_id and starts
 * carregaCidades. Its result sets id, cid and est, fills listCidades and listEstados, and wires
 * the state spinner so that each selection calls changeCidades to filter and preselect cities. The
 * submit button reads those same lists by spinner position to send ids, so it depends on
 * carregaCidades having filled them. cadastroRecuperar then sends the update and stores the
 * returned name, email, phone and CPF in UserPrefs.
 */
package br.com.obvevio;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class EditarPerfil extends Activity{
	
	EditText nome, telefone, endereco, numero, bairro, cep, email, cpf;
	
	/**
	 * id is the server's user id, sent back with the update; cid and est are the user's saved city
	 * and state ids, used to preselect the spinners. All three stay null until carregaCidades
	 * parses a usuario element.
	 */
	String id = null, cid = null, est = null;
	
	Spinner estado, cidade;
	
	/**
	 * Once loaded, listEstados and listCidades each start with a placeholder row whose id is -1.
	 * listCidadesByEstado is the subset of listCidades for the chosen state and backs the city
	 * spinner, so its indices equal the city spinner's positions.
	 */
	private ArrayList<HashMap<String, String>> listEstados = new ArrayList<HashMap<String,String>>(), 
			listCidades = new ArrayList<HashMap<String, String>>(), 
	 		listCidadesByEstado = new ArrayList<HashMap<String, String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editar_meu_perfil);
		
		nome = (EditText) findViewById(R.id.nome);
		telefone = (EditText) findViewById(R.id.telefone);
		
		endereco = (EditText) findViewById(R.id.endereco);
		numero = (EditText) findViewById(R.id.numero);
		bairro = (EditText) findViewById(R.id.bairro);
		cep = (EditText) findViewById(R.id.cep);
		// Attaches a text watcher built from the #####-### pattern to the postal code field.
		cep.addTextChangedListener(Mask.insert("#####-###", cep));
		
		email = (EditText) findViewById(R.id.email);
		cpf = (EditText) findViewById(R.id.cpf);
		
		estado = (Spinner) findViewById(R.id.estado);
		cidade = (Spinner) findViewById(R.id.cidade);
		
		// carregaCidades reads the user record, the city list and the state list all from this one
		// response.
		String query = Uri.parse(Utils.URL).buildUpon()
				.appendQueryParameter("action","usuario")
				.appendQueryParameter("user", UserPrefs.get(getApplicationContext(), "usuario_id"))
				.appendQueryParameter("cidades", "true")
				.build().toString();
		
		new carregaCidades().execute(query);
		
		findViewById(R.id.enviar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// preenchido returns true when any required field is empty, so the update is sent
				// only when it returns false.
				if(!preenchido()){
					if(Utils.isNetworkAvailable(EditarPerfil.this)){
						Uri.Builder query = Uri.parse(Utils.URL).buildUpon();
						query.appendQueryParameter("action","atualizar_cadastro");
						query.appendQueryParameter("id", id);
						query.appendQueryParameter("nome", nome.getText().toString());
						query.appendQueryParameter("telefone", telefone.getText().toString());
						query.appendQueryParameter("endereco", endereco.getText().toString());
						query.appendQueryParameter("numero", numero.getText().toString());
						query.appendQueryParameter("bairro", bairro.getText().toString());
						query.appendQueryParameter("cep", cep.getText().toString());
						query.appendQueryParameter("email", email.getText().toString());
						query.appendQueryParameter("cpf", cpf.getText().toString());
						// With no row selected (nothing loaded, or a state with no cities), the
						// placeholder's id "-1" is sent.
						query.appendQueryParameter("cidade",cidade.getSelectedItemPosition() < 0 ? "-1" : listCidadesByEstado.get(cidade.getSelectedItemPosition()).get("id"));
						// Positions index listEstados directly, so position 0 is the "Estado:"
						// placeholder and sends its id -1.
						query.appendQueryParameter("estado",estado.getSelectedItemPosition() < 0 ? "-1" : listEstados.get(estado.getSelectedItemPosition()).get("id"));
						
						new cadastroRecuperar().execute(query.build().toString());
					}else{
						showToast(SweetAlertDialog.ERROR_TYPE, "", "Por favor, conecte a internet !");
					}
				}
			}
		});
		
		findViewById(R.id.goback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}//onCreate
	
	/**
	 * Trims each required field and marks every empty one with an error, not only the first, so
	 * the user sees all of them at once. telefone and cpf are not checked. Returns true if at
	 * least one field was empty.
	 */
	private boolean preenchido(){
		boolean erro = false;
		if (nome.getText().toString().trim().length() == 0){
			erro = true;
			nome.setError("Este campo deve ser preenchido!");
		}
		if (email.getText().toString().trim().length() == 0){
			erro = true;
			email.setError("Este campo deve ser preenchido!");
		}
		if (endereco.getText().toString().trim().length() == 0){
			erro = true;
			endereco.setError("Este campo deve ser preenchido!");
			
		}
		if (numero.getText().toString().trim().length() == 0){
			erro = true;
			numero.setError("Este campo deve ser preenchido!");
			
		}
		if (bairro.getText().toString().trim().length() == 0){
			erro = true;
			bairro.setError("Este campo deve ser preenchido!");
		}
		if (cep.getText().toString().trim().length() == 0){
			erro = true;
			cep.setError("Este campo deve ser preenchido!");
			
		}
		return erro;
	}//preenchido
	
	/**
	 * Scans listCidades in order, keeps the entries whose estado equals estado_id, and records the
	 * filtered index of the one matching cid. Example: for cities A (estado 1), B (estado 2) and C
	 * (estado 1) with cid set to C's id, estado_id 1 gives [A, C] and pos 1. If cid is not in that
	 * state, pos stays -1.
	 */
	private void changeCidades(String estado_id){
		
		int pos = -1;
		listCidadesByEstado.clear();
		cidade.setClickable(false);
		for (HashMap<String, String> map : listCidades) {
			if (map.get("estado").equals(estado_id)) {
				listCidadesByEstado.add(map);
				if (map.get("id").equals(cid)) {
					pos = listCidadesByEstado.size() - 1;
				}
				
			}
		}

		ArrayAdapterCidades adapterCidade = new ArrayAdapterCidades(EditarPerfil.this,
				R.layout.rowlist_cidade_simple, listCidadesByEstado);
		cidade.setAdapter(adapterCidade);
		cidade.setClickable(true);
		cidade.setSelection(pos);
	}//changeCidades
	
    public void showToast(int type, String title, String msg){
   		new SweetAlertDialog(EditarPerfil.this, type)
		.setTitleText(title)
		.setContentText(msg)
		.show();
   	}
	
	/**
	 * Fetches the profile with both lists behind a progress dialog that cannot be cancelled, then
	 * fills the form and the spinners on the UI thread.
	 */
	class carregaCidades extends AsyncTask<String, Void, String>{

		SweetAlertDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pDialog = new SweetAlertDialog(EditarPerfil.this, SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
			pDialog.setTitleText("Carregando");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... url) {
			return Utils.getJSONString(url[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// A null or empty response shows a "no result" alert and leaves the form and lists
			// empty.
			if(result != null && result.length()!=0){
				try {
					XMLParser parser = new XMLParser();
					Document doc = parser.getDomElement(result); // getting DOM element
					NodeList nl = doc.getElementsByTagName("error");
					// A server error element stops all parsing, and its message is shown instead.
					if(nl.getLength() > 0){
						Element e  = (Element) nl.item(0);
						showToast(SweetAlertDialog.ERROR_TYPE, "" ,parser.getValue(e, "message"));
					}else{
						
						nl = doc.getElementsByTagName("usuario");
						
						// Each pass overwrites the same fields, so if several usuario elements
						// arrive, the last one's values remain.
						for (int i = 0; i < nl.getLength(); i++) {
							
							Element e = (Element) nl.item(i);
							
									id = parser.getValue(e, "id");
									
									nome.setText(parser.getValue(e, "nome"));
									telefone.setText(parser.getValue(e, "telefone"));
									cpf.setText(parser.getValue(e, "cpf"));
									endereco.setText(parser.getValue(e, "endereco"));
									numero.setText(parser.getValue(e, "numero"));
									bairro.setText(parser.getValue(e, "bairro"));
									cep.setText(parser.getValue(e, "cep"));
									email.setText(parser.getValue(e, "email"));
									cid = parser.getValue(e, "cidade");
									est = parser.getValue(e, "estado");
									
						}
						
						// The city placeholder gets estado -1, the same id as the state
						// placeholder, so choosing "Estado:" leaves only "Cidade:" in the city
						// spinner.
						HashMap<String, String> map = new HashMap<String, String>();
						
						map.put("id", "-1");
						map.put("nome", "Cidade:");
						map.put("estado", "-1");
						listCidades.add(map);
						nl = doc.getElementsByTagName("cidades");
						
						for (int i = 0; i < nl.getLength(); i++) {
							
							Element e = (Element) nl.item(i);
							
									map = new HashMap<String, String>();
									map.put("id", parser.getValue(e, "id"));
									map.put("nome", parser.getValue(e, "nome"));
									map.put("estado", parser.getValue(e, "estado"));
									listCidades.add(map);
						}
						
						map = new HashMap<String, String>();
						// et stays -1 if est matches no state in the response.
						int et = -1;
						
						map.put("id", "-1");
						map.put("nome", "Estado:");
						listEstados.add(map);
						nl = doc.getElementsByTagName("estados");
						
						for (int i = 0; i < nl.getLength(); i++) {
							
							Element e = (Element) nl.item(i);
							
									map = new HashMap<String, String>();
									map.put("id", parser.getValue(e, "id"));
									map.put("nome", parser.getValue(e, "nome"));
									listEstados.add(map);
								// offset by one for the "Estado:" placeholder entry
								if(parser.getValue(e, "id").equals(est)) et = i + 1;
						}
						
						ArrayAdapterCidades adapterEstad = new ArrayAdapterCidades(EditarPerfil.this,
								R.layout.rowlist_cidade_simple, listEstados);
						estado.setAdapter(adapterEstad);
						// The city spinner is filled only through the listener below, which passes
						// the chosen state's id to changeCidades.
						estado.setSelection(et);
					
						estado.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								try{
									// The position indexes listEstados. Any exception from
									// filtering, such as a city entry without estado, is caught
									// and printed.
									changeCidades(listEstados.get(position).get("id"));
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						
						// Overwrites the street, number and postal code just loaded from the
						// server with the first address from Login's geocoder lookup, when that
						// entry is non-null.
						if(Login.address.get(0) != null){
							endereco.setText(Login.address.get(0).getThoroughfare());
							numero.setText(Login.address.get(0).getFeatureName());
							cep.setText(Login.address.get(0).getPostalCode());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				showToast(SweetAlertDialog.ERROR_TYPE, "" ,"Nenhum resultado encontrado!");
			}
		}
		
	}//carregaCidades
	
	/**
	 * Sends the edited profile. On success it copies the returned name, email, phone and CPF into
	 * UserPrefs.
	 */
	class cadastroRecuperar extends AsyncTask<String, Void, String>{

		SweetAlertDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pDialog = new SweetAlertDialog(EditarPerfil.this, SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
			pDialog.setTitleText("Carregando");
			pDialog.setContentText("Enviando dados para o servidor, aguarde!");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... url) {
			return Utils.getJSONString(url[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Logs the raw response, or "null", before parsing.
			Log.i("JSON", String.valueOf(result));
			if(result != null && result.length()!= 0){
				try {
					XMLParser parser = new XMLParser();
					Document doc = parser.getDomElement(result); // getting DOM element
					NodeList nl = doc.getElementsByTagName("error");
					if(nl.getLength() > 0){
						Element e  = (Element) nl.item(0);
						showToast(SweetAlertDialog.ERROR_TYPE, "" ,parser.getValue(e, "message"));
					}else{
						// This path expects both a success element and a usuario element. A
						// failure while parsing them falls to the catch below and shows the
						// generic error alert.
						nl = doc.getElementsByTagName("success");
						Element e  = (Element) nl.item(0);
						
						showToast(SweetAlertDialog.SUCCESS_TYPE, "" ,parser.getValue(e, "message"));
						
						nl = doc.getElementsByTagName("usuario");
						e = (Element) nl.item(0);
						
						UserPrefs.save(getApplicationContext(), "usuario_nome", parser.getValue(e, "nome"));
						UserPrefs.save(getApplicationContext(), "usuario_email", parser.getValue(e, "email"));
						UserPrefs.save(getApplicationContext(), "usuario_telefone", parser.getValue(e, "telefone"));
						UserPrefs.save(getApplicationContext(), "usuario_cpf", parser.getValue(e, "cpf"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(SweetAlertDialog.ERROR_TYPE, "" ,"Erro ao verificar informações, tente novamente mais tarde!");
				}
			}else{
				showToast(SweetAlertDialog.ERROR_TYPE, "" ,"Erro ao verificar informações, tente novamente mais tarde!");
			}
		}
		
	}//cadastroRecuperar

}
