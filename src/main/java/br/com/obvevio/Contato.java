/*
 * Offers two ways to contact the app by e-mail, both going through the system app chooser with the
 * same fixed recipient. The e-mail button opens an empty message. The enviar button fills in the
 * subject and the body from the four input fields. Neither path checks the fields, and the back
 * button only finishes the activity.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Contato extends Activity {
	
	EditText nome, assunto, telefone, mensagem;
	TextView enviar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contato);
		
		nome = (EditText) findViewById(R.id.nome);
		assunto = (EditText) findViewById(R.id.assunto);
		telefone = (EditText) findViewById(R.id.telefone);
		mensagem = (EditText) findViewById(R.id.mensagem);
		
		enviar = (TextView) findViewById(R.id.enviar);
		
		findViewById(R.id.email).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent it = new Intent(android.content.Intent.ACTION_SEND);
			    // The message/rfc822 type asks the chooser for apps that handle e-mail messages.
			    it.setType("message/rfc822");
			    it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contato@loja.example" });

			    try {
			        // If no app can take the intent, the ActivityNotFoundException is caught and a
			        // toast is shown instead of the screen crashing.
			        startActivity(Intent.createChooser(it, "Selecione um aplicativo"));
			    } catch (android.content.ActivityNotFoundException ex) {
			        Toast.makeText(getApplicationContext(), "Não há nenhum cliente de e-mail instalado.", Toast.LENGTH_LONG).show();
			    }
				
			}
		});
		
		enviar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/html");
				it.putExtra(Intent.EXTRA_EMAIL, new String[] { "contato@loja.example" });
				// The assunto field becomes the subject as typed, even when it is empty.
				it.putExtra(Intent.EXTRA_SUBJECT, assunto.getText().toString());
				// The body has one labelled line per field. With nome "Ana" and the other fields
				// empty, it reads "Nome: Ana\nTelefone: \nMensagem: ".
				it.putExtra(Intent.EXTRA_TEXT, "Nome: "+nome.getText().toString()+"\nTelefone: "+telefone.getText().toString()+"\nMensagem: "+mensagem.getText().toString());
				
				try {
			        startActivity(Intent.createChooser(it, "Selecione um aplicativo"));
			    } catch (android.content.ActivityNotFoundException ex) {
			        Toast.makeText(getApplicationContext(), "Não há nenhum cliente de e-mail instalado.", Toast.LENGTH_SHORT).show();
			    }
			    
			}
		});
				
    	findViewById(R.id.goback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});

	}

}
