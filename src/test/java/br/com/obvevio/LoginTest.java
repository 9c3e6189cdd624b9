/*
 * Tests Login's sign-in paths. These are the e-mail dialog with a masked phone as the password,
 * blank-field checks, server errors and no-reply errors, the Facebook button with a known token,
 * no token and an unknown token, skipping as a visitor, and password recovery. The helpers chain
 * Splash into Login, open the dialog from the login button, and fill and submit it. Success is
 * checked through the saved preferences and the MainActivity intent.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends Apoio {

    static Login login() {
        abrir(Splash.class, null);
        return seguir(Login.class);
    }

    static Dialog dialogoEmail(Login login) {
        clicar(login, R.id.login);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills both fields and clicks send, then esperar() lets the reply be handled before any
     * assertion. The phone goes into the senha field.
     */
    static void enviar(Dialog dialogo, String email, String telefone) {
        ((EditText) dialogo.findViewById(R.id.email)).setText(email);
        ((EditText) dialogo.findViewById(R.id.senha)).setText(telefone);
        dialogo.findViewById(R.id.enviar).performClick();
        esperar();
    }

    @Test
    public void entraComEmailETelefone() {
        Login login = login();
        Dialog dialogo = dialogoEmail(login);
        EditText senha = dialogo.findViewById(R.id.senha);
        // Typing digit by digit lets the phone mask reformat after each key, so 41998765432
        // becomes (41)99876-5432.
        for (char c : "41998765432".toCharArray())
            senha.append(String.valueOf(c));
        assertEquals("(41)99876-5432", senha.getText().toString());

        enviar(dialogo, "ana@teste.example", senha.getText().toString());
        // A good login saves the user's id, name and card expiry, opens MainActivity and closes
        // Login.
        assertEquals("1", prefs("usuario_id"));
        assertEquals("Ana Souza", prefs("usuario_nome"));
        assertEquals("15/03/2025", prefs("usuario_validade"));
        proximaIntent(MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void campoEmBrancoErroDoServidorESemResposta() throws Exception {
        Login login = login();
        Dialog dialogo = dialogoEmail(login);
        // A single space counts as an empty e-mail. The e-mail is checked first, so the phone
        // error appears only once the e-mail is filled.
        enviar(dialogo, " ", "");
        assertEquals("Este campo deve ser preenchido!", ((EditText) dialogo.findViewById(R.id.email)).getError().toString());
        enviar(dialogo, "ana@teste.example", "");
        assertEquals("Este campo deve ser preenchido!", ((EditText) dialogo.findViewById(R.id.senha)).getError().toString());

        enviar(dialogo, "ana@teste.example", "41000000000");
        assertEquals("E-mail ou telefone incorretos!", alerta().getContentText());

        // A request that gets no reply shows a generic error and leaves Login open with no user
        // saved.
        semResposta(() -> enviar(dialogoEmail(login), "ana@teste.example", "41998765432"));
        assertEquals("Erro ao verificar informações, tente novamente mais tarde!", alerta().getContentText());
        assertFalse(login.isFinishing());
        assertEquals("", prefs("usuario_id"));
    }

    @Test
    public void facebookContaConhecidaEntra() {
        // A current token whose Facebook id belongs to a registered user signs in directly, and
        // the Facebook id is stored with the user.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ana", "Ana Souza", "ana@teste.example"));
        Login login = login();
        clicar(login, R.id.login_button);
        assertEquals("1", prefs("usuario_id"));
        assertEquals("fb-ana", prefs("usuario_facebook"));
        proximaIntent(MainActivity.class);
    }

    @Test
    public void facebookSemContaMostraErroEDesconhecidaCadastra() {
        Login login = login();
        // With no current token, the button shows the generic error. With a token for an unknown
        // id, Login starts Cadastro with that id, and Cadastro fills in the token's name and
        // e-mail.
        clicar(login, R.id.login_button);
        assertEquals("Erro ao verificar informações, tente novamente mais tarde!", alerta().getContentText());

        AccessToken.setCurrentAccessToken(new AccessToken("fb-nina", "Nina Nova", "nina@teste.example"));
        clicar(login, R.id.login_button);
        Intent intent = proximaIntent(Cadastro.class);
        assertEquals("fb-nina", intent.getStringExtra("facebook"));
        Cadastro cadastro = abrir(Cadastro.class, intent);
        assertEquals("Nina Nova", texto(cadastro, R.id.nome));
        assertEquals("nina@teste.example", texto(cadastro, R.id.email));

        // The facebook id goes with the registration, so her next Facebook sign-in finds her.
        CadastroTest.preencher(cadastro);
        clicar(cadastro, R.id.enviar);
        proximaIntent(MainActivity.class);
        // A fresh Login with the same token now finds the new account.
        clicar(abrir(Login.class, null), R.id.login_button);
        assertEquals("fb-nina", prefs("usuario_facebook"));
        proximaIntent(MainActivity.class);
    }

    @Test
    public void pularAbrePrincipalComoVisitante() {
        Login login = login();
        // Skipping opens MainActivity as a visitor. The menu offers Login instead of Sair, the
        // newsletter box shows and the profile entry is hidden.
        clicar(login, R.id.pular);
        assertTrue(login.isFinishing());
        MainActivity main = seguir(MainActivity.class);
        assertEquals("Login", texto(main, R.id.sair_label_menu));
        assertEquals(View.VISIBLE, main.findViewById(R.id.newsletter).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.meu_perfil).getVisibility());
        assertEquals(21, linhas(main));
    }

    @Test
    public void recuperarSenhaPeloDialogo() {
        // The forgot-password link inside the e-mail dialog opens RecuperarSenha. That screen
        // validates the field before sending and answers both a registered and an unregistered
        // address.
        dialogoEmail(login()).findViewById(R.id.esqueci_senha).performClick();
        RecuperarSenha tela = seguir(RecuperarSenha.class);
        clicar(tela, R.id.enviar);
        assertEquals("Este campo deve ser preenchido!", ((EditText) tela.findViewById(R.id.email)).getError().toString());

        digitar(tela, R.id.email, "ana@teste.example");
        clicar(tela, R.id.enviar);
        assertEquals("Enviamos as instruções para o seu e-mail.", alerta().getContentText());
        digitar(tela, R.id.email, "ninguem@teste.example");
        clicar(tela, R.id.enviar);
        assertEquals("E-mail não cadastrado!", alerta().getContentText());
    }
}
