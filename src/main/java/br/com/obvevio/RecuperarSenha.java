/*
 * Password-recovery screen. When the e-mail field is filled and a network is available, tapping
 * enviar requests the "recuperar_senha" action with that e-mail, and cadastroRecuperar shows the
 * server's reply. The reply is parsed as XML: an error element shows its message in an error
 * dialog; otherwise the first success element's message is shown in a success dialog.
 */
package br.com.obvevio;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecuperarSenha extends Activity {
    EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.esqueci_senha);
        this.email = (EditText) findViewById(R.id.email);
        findViewById(R.id.enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // preenchido returns true when the field is empty, so the request only goes out
                // for a non-blank e-mail.
                if (!preenchido()) {
                    if (Utils.isNetworkAvailable(RecuperarSenha.this)) {
                        // The e-mail is sent as typed, without trimming; appendQueryParameter
                        // percent-encodes characters such as @, so the query stays valid.
                        String url = Uri.parse(Utils.URL).buildUpon().appendQueryParameter("action", "recuperar_senha").appendQueryParameter("email", email.getText().toString()).build().toString();
                        new cadastroRecuperar().execute(url);
                        // The return skips the offline message below.
                        return;
                    }
                    showToast(SweetAlertDialog.ERROR_TYPE, "", "Por favor, conecte a internet !");
                }
            }
        });
        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Returns true (and flags the field) when the e-mail field is empty.
    private boolean preenchido() {
        boolean erro = false;
        // Trimming means a field holding only spaces counts as empty: "  " fails, while " a@b "
        // passes and is sent with its spaces.
        if (this.email.getText().toString().trim().length() == 0) {
            erro = true;
            // setError shows the message on the field itself, next to the input.
            this.email.setError("Este campo deve ser preenchido!");
        }
        return erro;
    }

    public void showToast(int type, String title, String message) {
        new SweetAlertDialog(this, type).setTitleText(title).setContentText(message).show();
    }

    class cadastroRecuperar extends AsyncTask<String, Void, String> {
        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so it stays until onPostExecute dismisses it.
            this.dialog = new SweetAlertDialog(RecuperarSenha.this, SweetAlertDialog.PROGRESS_TYPE);
            this.dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            this.dialog.setTitleText("Carregando");
            this.dialog.setContentText("Enviando dados para o servidor, aguarde!");
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The fetch runs here on a worker thread; the raw reply goes to onPostExecute.
            return Utils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            this.dialog.dismiss();
            // A null or empty reply is reported as a failure to verify rather than as a success.
            if (result == null || result.length() == 0) {
                showToast(SweetAlertDialog.ERROR_TYPE, "", "Erro ao verificar informações, tente novamente mais tarde!");
                return;
            }
            try {
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(result);
                NodeList items = doc.getElementsByTagName("error");
                // An error element wins even if a success element is also present.
                if (items.getLength() > 0) {
                    Element e = (Element) items.item(0);
                    showToast(SweetAlertDialog.ERROR_TYPE, "", parser.getValue(e, "message"));
                } else {
                    NodeList success = doc.getElementsByTagName("success");
                    // Only the first success element's message is shown.
                    Element e = (Element) success.item(0);
                    showToast(SweetAlertDialog.SUCCESS_TYPE, "", parser.getValue(e, "message"));
                }
            } catch (Exception e) {
                // A reply that can't be read is reported as a failure, as an empty one is.
                e.printStackTrace();
                showToast(SweetAlertDialog.ERROR_TYPE, "", "Erro ao verificar informações, tente novamente mais tarde!");
            }
        }
    }
}
