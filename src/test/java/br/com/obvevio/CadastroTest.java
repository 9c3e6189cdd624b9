/*
 * Drives the Cadastro sign-up form against the stub server: a full sign-up, the phone and CEP
 * masks, state-to-city filtering with the placeholder entries refused, and a submit after the
 * states failed to load. Each test reaches the form through LoginTest.login and the cadastre
 * button.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;

public class CadastroTest extends Apoio {

    static Cadastro cadastro() {
        clicar(LoginTest.login(), R.id.cadastre);
        return seguir(Cadastro.class);
    }

    static String nome(Spinner spinner, int posicao) {
        return ((Map<?, ?>) spinner.getItemAtPosition(posicao)).get("nome").toString();
    }

    /** Fills the form as a person does, choosing Paraná and then Londrina. */
    static void preencher(Cadastro tela) {
        // Only empty fields are filled, so a value the test typed first, such as the e-mail, is
        // kept.
        for (int id : new int[]{R.id.nome, R.id.endereco, R.id.numero, R.id.bairro})
            if (texto(tela, id).isEmpty())
                digitar(tela, id, "Texto " + id);
        digitar(tela, R.id.telefone, "43991234567");
        digitar(tela, R.id.cep, "86010000");
        digitar(tela, R.id.cpf, "111.222.333-44");
        if (texto(tela, R.id.email).isEmpty())
            digitar(tela, R.id.email, "caio@teste.example");
        // Position 0 of each spinner is a placeholder, so index 1 picks Paraná and, once its
        // cities load, Londrina.
        escolher(tela, R.id.estado, 1);
        escolher(tela, R.id.cidade, 1);
    }

    @Test
    public void cadastraSalvaEAbrePrincipal() {
        Cadastro tela = cadastro();
        digitar(tela, R.id.email, "ana@teste.example");
        preencher(tela);
        clicar(tela, R.id.enviar);
        // The stub data already holds Ana's e-mail, so this first submit is refused with an alert.
        assertEquals("Este e-mail já está cadastrado!", alerta().getContentText());

        // Only the e-mail changes; the rest of the form is sent again as it was filled.
        digitar(tela, R.id.email, "caio@teste.example");
        clicar(tela, R.id.enviar);
        assertEquals("caio@teste.example", prefs("usuario_email"));
        // The id is whatever the server assigns, so only its digits-only form is checked.
        assertTrue(prefs("usuario_id").matches("\\d+"));
        proximaIntent(MainActivity.class);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void mascarasDoTelefoneEDoCep() {
        Cadastro tela = cadastro();
        EditText telefone = tela.findViewById(R.id.telefone), cep = tela.findViewById(R.id.cep);
        // Appending one digit at a time runs the mask after each character, as typing does, while
        // the CEP is set in one go as pasted text would be.
        for (char c : "11987654321".toCharArray())
            telefone.append(String.valueOf(c));
        cep.setText("80010000");
        assertEquals("(11)98765-4321", telefone.getText().toString());
        assertEquals("80010-000", cep.getText().toString());
    }

    @Test
    public void estadoFiltraCidadesEPlaceholdersSaoRecusados() {
        Cadastro tela = cadastro();
        Spinner estado = tela.findViewById(R.id.estado), cidade = tela.findViewById(R.id.cidade);
        // Two states follow the placeholder, and until one is chosen the city spinner holds only
        // its own placeholder.
        assertEquals(3, estado.getCount());
        assertEquals(1, cidade.getCount());
        assertEquals("Cidade:", nome(cidade, 0));

        // An empty submit is refused with an error on the cpf field rather than an alert.
        clicar(tela, R.id.enviar);
        assertEquals("Este campo deve ser preenchido!", ((EditText) tela.findViewById(R.id.cpf)).getError().toString());

        preencher(tela);
        // Going back to the state placeholder leaves one city entry, and the submit is refused
        // with an alert.
        escolher(tela, R.id.estado, 0);
        assertEquals(1, cidade.getCount());
        clicar(tela, R.id.enviar);
        assertEquals("Selecione o estado!", alerta().getContentText());

        // Each state change replaces the city list: Santa Catarina gives one city, Joinville, and
        // Paraná gives three, with Londrina second.
        escolher(tela, R.id.estado, 2);
        assertEquals("Santa Catarina", nome(estado, 2));
        assertEquals(1, cidade.getCount());
        assertEquals("Joinville", nome(cidade, 0));
        escolher(tela, R.id.estado, 1);
        assertEquals(3, cidade.getCount());
        assertEquals("Londrina", nome(cidade, 1));
    }

    @Test
    public void semEstadosCarregadosOServidorPedeOEstado() throws Exception {
        Cadastro[] tela = new Cadastro[1];
        // The form opens while the server is down, so no states load; the server is back up for
        // the rest of the test, yet the submit still fails on the missing state.
        semResposta(() -> tela[0] = cadastro());
        for (int id : new int[]{R.id.nome, R.id.telefone, R.id.endereco, R.id.numero, R.id.bairro, R.id.cep, R.id.email, R.id.cpf})
            digitar(tela[0], id, "Texto " + id);
        clicar(tela[0], R.id.enviar);
        assertEquals("Selecione o estado!", alerta().getContentText());
    }
}
