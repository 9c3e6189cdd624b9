/*
 * Shows a full-screen virtual card with the user's name, cpf, activation date and a validity date,
 * all read from UserPrefs under the keys "usuario_nome", "usuario_cpf" and "usuario_data". The
 * validity date comes from obterDataValidade, which moves the stored activation date forward one
 * year; the back button only finishes the activity.
 */
package br.com.obvevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.obvevio.utils.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CartaoVirtual extends Activity {
	
	TextView nome, cpf, validade, ativado;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is set, so this call and the
		// fullscreen flags have to stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		setContentView(R.layout.cartao_virtual);
		
 		nome = (TextView) findViewById(R.id.nome);
 		cpf = (TextView) findViewById(R.id.cpf);
 		ativado = (TextView) findViewById(R.id.ativado);
 		validade = (TextView) findViewById(R.id.validade);
 		
        nome.setText(UserPrefs.get(getApplicationContext(),"usuario_nome"));
        cpf.setText(UserPrefs.get(getApplicationContext(),"usuario_cpf"));
        validade.setText(obterDataValidade());
        ativado.setText("Ativado: "+UserPrefs.get(getApplicationContext(),"usuario_data"));
        
    	findViewById(R.id.goback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});        
	}
	
	/**
	 * Parses "usuario_data" as dd/MM/yyyy, adds one to the year through Calendar and formats it
	 * back with the same pattern, so "15/03/2020" gives "15/03/2021". Calendar is lenient by
	 * default, so "29/02/2020" becomes "01/03/2021". A ParseException makes the method return "".
	 */
	private String obterDataValidade() {
		
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
	        String data_ativado = UserPrefs.get(getApplicationContext(),"usuario_data");
	        Date date = format.parse(data_ativado);
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(date);  
	        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+1);
	        date = cal.getTime();
	        return new SimpleDateFormat("dd/MM/yyyy").format(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Left-pads a string of one to four characters with zeros up to five characters, so "42"
	 * becomes "00042". An empty string, or one of five or more characters, is returned unchanged.
	 */
	private String preenche_zero(String s)
	{
		if(s.length()==1)
			s = "0000"+s;
		else if(s.length()==2)
			s = "000"+s;
		else if(s.length()==3)
			s = "00"+s;
		else if(s.length()==4)
			s = "0"+s;
		
		return s;
	}
	
}
