/*
 * Lists the advertisers (empresas) of the category named by the slug extra and loads them one page
 * at a time as the user scrolls. The first page is requested in onCreate. Later pages are
 * requested by the scroll listener once the "load more" footer comes into view. Each reply is
 * parsed by carregaLista into maps that are appended to listAnunciantes, the list the adapter was
 * built on, and tapping a row opens DetalhesAnunciante with that row's map. flag_loading is shared
 * by the listener and the task so that only one request runs at a time, and it is left set after
 * an empty page to stop further paging.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obvevio.adapters.AdapterAnunciantes;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CategoriasAnunciantes extends Activity {
	
	Intent it;
	ListView lista;
	String slug, categoria;
	TextView titulo;
	AdapterAnunciantes adapter;
	
	/**
	 * True while a request is running, and left true for good once a page comes back with no
	 * empresas. onScroll starts a request only while it is false.
	 */
	boolean flag_loading;
	
	/**
	 * Values are Object because "fotos" holds an ArrayList<String>. Every other key holds a String
	 * from the parser.
	 */
	private ArrayList<HashMap<String, Object>> listAnunciantes = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.categorias_anunciantes);
		
		it = getIntent();
		// slug is sent as the "categoria" query parameter. categoria is only shown as the screen
		// title.
		slug = it.getStringExtra("slug");
		categoria = it.getStringExtra("categoria");
		
		titulo = (TextView) findViewById(R.id.categoria);
		titulo.setText(categoria);
		
		lista = (ListView) findViewById(R.id.lista);
		
		// The adapter is created once over the shared list. Later pages add to that list and call
		// notifyDataSetChanged instead of setting a new adapter.
		adapter = new AdapterAnunciantes(getApplicationContext(), listAnunciantes);
		lista.setAdapter(adapter);
		
		lista.setOnItemClickListener(new OnItemClickListener() {

        	@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        		
    			Intent i = new Intent(getApplicationContext(), DetalhesAnunciante.class);
    			// The whole row map goes in as a Serializable extra, including the fotos list. The
    			// footer was added as not selectable, so arg2 is always a row index.
    			i.putExtra("empresa", listAnunciantes.get(arg2));
    			startActivity(i);        			
				
			}
		});
		
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loadMoreView = inflater.inflate(R.layout.loadmore, null, false);
		lista.addFooterView(loadMoreView, null, false);
		
		lista.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// Fires when the last row, footer included, is visible. totalItemCount is 0 before
				// the first layout, and the flag keeps a second request from starting while one
				// runs. totalItemCount counts the footer, so the rows loaded are one less.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount!=0) && (!flag_loading)) {
					
					String url = comPosicao(Uri.parse(Utils.URL).buildUpon()
									.appendQueryParameter("action", "empresas")
									.appendQueryParameter("page", ""+(totalItemCount - 1))
									.appendQueryParameter("categoria", slug));
					
					Log.i("JSON",url);
					
					new carregaLista().execute(url);
					
				}
				
			}
		});
		
		// Only this first load checks the network. Requests started from onScroll don't check it.
		if (Utils.isNetworkAvailable(this)) {
			
			String url = comPosicao(Uri.parse(Utils.URL).buildUpon()
							.appendQueryParameter("action", "empresas")
							.appendQueryParameter("page", "0")
							.appendQueryParameter("categoria", slug));
			
			Log.i("JSON",url);
			
			// execute calls onPreExecute on this thread before returning, so flag_loading is
			// already true when the list first lays out and calls onScroll.
			new carregaLista().execute(url);
			
		}else{
			
			showToast(SweetAlertDialog.ERROR_TYPE, "Sem conexão!", "Por favor, conecte a internet!");
			
		}
		
	}
	
	/**
	 * Adds the user's position, as MainActivity's request does, so the server can send each
	 * empresa's distancia. If the tracker throws, the lat/lng pair is left out.
	 */
	private String comPosicao(Uri.Builder url) {
		try {
			// Both calls share one try block. If getLongitude throws after the latitude was
			// appended, the URL keeps lat without lng.
			url.appendQueryParameter("lat", Splash.gps.getLatitude() + "");
			url.appendQueryParameter("lng", Splash.gps.getLongitude() + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The builder is changed in place and built once. The caller's own builder therefore ends
		// up holding the added lat and lng as well.
		return url.build().toString();
	}
	
	public void showToast(int tipo, String titulo, String mensagem)
	{
	    new SweetAlertDialog(this, tipo)
	            .setTitleText(titulo)
	            .setContentText(mensagem)
	            .show();
	}
	
	class carregaLista extends AsyncTask<String, Void, String> {
		
		SweetAlertDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
            // Set before the dialog opens, so scroll events that arrive while this request runs
            // can't start a second one.
            flag_loading = true;
			
            dialog = new SweetAlertDialog(CategoriasAnunciantes.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            dialog.setTitleText("Carregando");
            dialog.setCancelable(false);
            dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			return Utils.getJSONString(params[0]);
		}
		
		@Override
		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0);
			
			dialog.dismiss();
			
			// Cleared before parsing, so an error reply or a parse failure still lets the next
			// scroll to the footer retry the request.
			flag_loading = false;
			
    		if ((arg0 != null) && (arg0.length()!=0)) {
				
    			try {
	                    
                    XMLParser parser = new XMLParser(); 
                    Document doc = parser.getDomElement(arg0);
                    
                    NodeList nl = doc.getElementsByTagName("error");
                    if(nl.getLength()>0){
                    	
                    	Element e = (Element) nl.item(0);
                    	showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", parser.getValue(e, "message"));
                    	
                    }else{
                    	
	                    NodeList nl1 = doc.getElementsByTagName("empresas");
	                    
	                    // An empty page marks the end of the list. The flag stays true, so
	                    // onScroll never requests another page in this activity.
	                    if(nl1.getLength()==0)
	                    	flag_loading = true;
	
	                    for (int i = 0; i < nl1.getLength(); i++) {
	                    	
	                    	Element e = (Element) nl1.item(i);
	                    	
							HashMap<String, Object> map = new HashMap<String, Object>();
							
							map.put("id", parser.getValue(e, "id"));
							map.put("cidade_nome", parser.getValue(e, "cidade_nome"));
							map.put("estado", parser.getValue(e, "estado"));
							map.put("categoria", parser.getValue(e, "categoria"));
							map.put("slug", parser.getValue(e, "slug"));
							map.put("categoria_slug", parser.getValue(e, "categoria_slug"));
							map.put("tipo", parser.getValue(e, "tipo"));
							map.put("nome", parser.getValue(e, "nome"));
							map.put("endereco", parser.getValue(e, "endereco"));
							map.put("telefone", parser.getValue(e, "telefone"));
							map.put("telefone2", parser.getValue(e, "telefone2"));
							map.put("telefone3", parser.getValue(e, "telefone3"));
							map.put("email", parser.getValue(e, "email"));
							map.put("site", parser.getValue(e, "site"));
							map.put("horario", parser.getValue(e, "horario"));
							map.put("detalhes", parser.getValue(e, "detalhes"));
							// The server's descontogeral and vantagens fields are stored as
							// desconto1 and vantagens1, and their numbered forms 2 to 7 keep the
							// same numbers.
							map.put("desconto1", parser.getValue(e, "descontogeral"));
							map.put("vantagens1", parser.getValue(e, "vantagens"));
							map.put("desconto2", parser.getValue(e, "descontogeral2"));
							map.put("vantagens2", parser.getValue(e, "vantagens2"));
							map.put("desconto3", parser.getValue(e, "descontogeral3"));
							map.put("vantagens3", parser.getValue(e, "vantagens3"));
							map.put("desconto4", parser.getValue(e, "descontogeral4"));
							map.put("vantagens4", parser.getValue(e, "vantagens4"));
							map.put("desconto5", parser.getValue(e, "descontogeral5"));
							map.put("vantagens5", parser.getValue(e, "vantagens5"));
							map.put("desconto6", parser.getValue(e, "descontogeral6"));
							map.put("vantagens6", parser.getValue(e, "vantagens6"));
							map.put("desconto7", parser.getValue(e, "descontogeral7"));
							map.put("vantagens7", parser.getValue(e, "vantagens7"));
							map.put("obs_promocao", parser.getValue(e, "obs_promocao"));
							map.put("facebook", parser.getValue(e, "facebook"));
							map.put("pinterest", parser.getValue(e, "pinterest"));
							map.put("instagram", parser.getValue(e, "instagram"));
							map.put("twitter", parser.getValue(e, "twitter"));
							map.put("google", parser.getValue(e, "google"));
							map.put("latitude", parser.getValue(e, "latitude"));
							map.put("longitude", parser.getValue(e, "longitude"));
							map.put("distancia", parser.getValue(e, "distancia"));
							
							ArrayList<String> fotos = new ArrayList<String>();
							// Expects each empresa to contain a fotos element. When one is
							// missing, item(0) is null, the next call throws, and the catch below
							// shows the no-results alert.
							Element ld = (Element) e.getElementsByTagName("fotos").item(0);
							NodeList nl12 = ld.getElementsByTagName("foto");
							for (int i1 = 0; i1 < nl12.getLength(); i1++) {
								Element e1 = (Element) nl12.item(i1);
								fotos.add(parser.getElementValue(e1));
							}
							
							map.put("fotos", fotos);
	                    	
							listAnunciantes.add(map);
						}
	            		  
	            		// The adapter is notified once, after the whole page has been appended, so
	            		// the new rows appear above the footer together.
	            		adapter.notifyDataSetChanged();
                    }    			
                        
                } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while parsing, such as malformed XML or a missing element,
                        // is reported as "no results found" and nothing else.
                        showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
                }
                
			}else{
    			showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
    		}
							
		}		
	}
	
}
