/*
 * Checks three screens reached from the home menu as a visitor: subscription plans, frequent
 * questions and the contact form. Each test clicks the menu entry and follows the started screen.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class OutrasTelasTest extends Apoio {

    @Test
    public void assinePlanoAbreOPagamento() {
        clicar(principal(false), R.id.assine);
        Assine tela = seguir(Assine.class);
        assertEquals(2, linhas(tela));
        clicarLinha(tela, 1);
        // Choosing plan row 1 asks for confirmation. Confirming opens the payment page with that
        // plan's number in the query.
        alerta().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        esperar();
        Intent pagamento = proximaIntent();
        assertEquals(Intent.ACTION_VIEW, pagamento.getAction());
        assertEquals("http://www.assinaturas.example/assinar_club?plano=8", pagamento.getDataString());
    }

    @Test
    public void perguntaMostraEEscondeAResposta() {
        clicar(principal(false), R.id.perguntas);
        PerguntasFrequentes tela = seguir(PerguntasFrequentes.class);
        assertEquals(2, linhas(tela));
        // The answer view is taken once, before any click, and checked after each tap. This shows
        // that the row toggles its own answer in place.
        View resposta = ((ListView) tela.findViewById(R.id.lista)).getChildAt(1).findViewById(R.id.resposta);
        assertEquals(View.GONE, resposta.getVisibility());
        clicarLinha(tela, 1);
        assertEquals(View.VISIBLE, resposta.getVisibility());
        assertEquals("Um ano.", ((TextView) resposta).getText().toString());
        clicarLinha(tela, 1);
        assertEquals(View.GONE, resposta.getVisibility());
    }

    @Test
    public void contatoMontaOEmail() {
        clicar(principal(false), R.id.contato);
        Contato tela = seguir(Contato.class);
        digitar(tela, R.id.nome, "Caio");
        digitar(tela, R.id.assunto, "Dúvida");
        digitar(tela, R.id.telefone, "4133330000");
        digitar(tela, R.id.mensagem, "Olá");
        clicar(tela, R.id.enviar);
        // The form's subject, name, phone and message go into a chooser-wrapped e-mail addressed
        // to the contact address.
        Intent email = escolhido();
        assertEquals("Dúvida", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Nome: Caio\nTelefone: 4133330000\nMensagem: Olá", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("contato@loja.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The separate e-mail button builds an intent with the message/rfc822 type.
        clicar(tela, R.id.email);
        assertEquals("message/rfc822", escolhido().getType());
    }
}
