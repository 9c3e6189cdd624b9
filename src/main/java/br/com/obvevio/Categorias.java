/*
 * Loads the category list from the server with action=categorias and shows it in a ListView. When
 * the user picks a row, the activity returns that row's slug and categoria as its result and
 * closes. The request runs in the carregaLista AsyncTask: a blocking progress dialog opens first,
 * the download runs off the main thread, and the reply is parsed as XML back on the UI thread.
 * Errors are shown in SweetAlert dialogs.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import br.com.obvevio.adapters.AdapterCategorias;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Categorias extends Activity {
	
	ListView lista;
	/**
	 * Holds one map per row with the keys "slug" and "categoria". The adapter and the click
	 * listener share this list, so a row's position is also its index here.
	 */
	private ArrayList<HashMap<String, String>> listCategorias = new ArrayList<HashMap<String, String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.categorias);
		
		lista = (ListView) findViewById(R.id.lista);
		
		// Without a network connection no request is made and no message is shown, so the list
		// stays empty.
		if (Utils.isNetworkAvailable(this)) {
			
			String url = Uri.parse(Utils.URL).buildUpon()
							.appendQueryParameter("action", "categorias")
							.build().toString();
			
			new carregaLista().execute(url);
			
		}
		
    	findViewById(R.id.goback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
	}
	
	public void showToast(int tipo, String titulo, String mensagem)
	{
	    new SweetAlertDialog(this, tipo)
	            .setTitleText(titulo)
	            .setContentText(mensagem)
	            .show();
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
	 * thread. Views and listCategorias are therefore touched only in the UI-thread callbacks.
	 */
	class carregaLista extends AsyncTask<String, Void, String> {
		
		SweetAlertDialog dialog;
		
		protected void onPreExecute() {
			
            dialog = new SweetAlertDialog(Categorias.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            dialog.setTitleText("Carregando");
            // The dialog can't be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it, whatever the result.
            dialog.setCancelable(false);
            dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			// The returned text is handed unchanged to onPostExecute, which parses it as XML.
			return Utils.getJSONString(params[0]);
		}
		
		@Override
		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0);
			
			dialog.dismiss();
			
    		// A null or empty reply counts as no data and leads to the "Nenhum resultado
    		// encontrado!" alert.
    		if ((arg0 != null) && (arg0.length()!=0)) {
                    			
				try {

					// Clearing before parsing keeps rows from being duplicated if this task runs
					// again on the same activity.
					listCategorias.clear();
					
                    XMLParser parser = new XMLParser(); 
                    Document doc = parser.getDomElement(arg0);
                    
					// The server signals a failure with an "error" element. Only its first
					// "message" is shown, and categories are read only when no error element
					// exists.
					NodeList nl = doc.getElementsByTagName("error");
					if(nl.getLength()>0){
						
						Element e = (Element) nl.item(0);
						showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", parser.getValue(e, "message"));
						
					}else{
	
						// Each "categorias" element becomes one row. A reply with none of them
						// gives an empty list and no alert.
						NodeList nl1 = doc.getElementsByTagName("categorias");
	
	                    for (int i = 0; i < nl1.getLength(); i++) {
	                    	
	                    	Element e = (Element) nl1.item(i);
	                    	
							HashMap<String, String> map = new HashMap<String, String>();
							
		                    map.put("slug", parser.getValue(e, "slug"));
		                    map.put("categoria", parser.getValue(e, "categoria"));
	                    	
							listCategorias.add(map);
						}
						
	                    AdapterCategorias adapter = new AdapterCategorias(getApplicationContext(), listCategorias);
	                    lista.setAdapter(adapter);
	                    
	                    lista.setOnItemClickListener(new OnItemClickListener() {

	                    	@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	                    		
	                    		Intent it = new Intent();
	                    		it.putExtra("slug", listCategorias.get(arg2).get("slug"));
	                    		it.putExtra("categoria", listCategorias.get(arg2).get("categoria"));
	                    		
	                    		// Setting the result before finish lets a caller that started this
	                    		// screen for a result get the chosen slug and categoria in its
	                    		// Intent extras.
	                    		setResult(Activity.RESULT_OK, it);
	                    		finish();
	                    		
							}
						});
					}
                        
                } catch (Exception e) {
                        // A reply that can't be read is reported as no results.
                        e.printStackTrace();
                        showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
                }
    			
    		}else{
    			showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
    		}
			
		}
											
	}
		
}
