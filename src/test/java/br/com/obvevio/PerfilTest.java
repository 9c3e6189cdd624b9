/*
 * Checks the member screens: the virtual card from the menu with its expiry derived from the saved
 * start date, the profile's purchase summary, and the profile editor as it loads, validates and
 * saves. Tests switch users by saving usuario_id in UserPrefs before opening screens. Id 2 loads a
 * different user, Bruno Lima, than the default signed-in one.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obvevio.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PerfilTest extends Apoio {

    @Test
    public void cartaoVirtualDoMenu() {
        MainActivity main = principal(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.box_cartaofidelidade).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.box_clube).getVisibility());
        clicar(main, R.id.cartao_fidelidade);
        CartaoVirtual cartao = seguir(CartaoVirtual.class);
        assertEquals("Ana Souza", texto(cartao, R.id.nome));
        assertEquals("123.456.789-09", texto(cartao, R.id.cpf));
        // Activation and expiry fall one year apart, on the same day.
        assertEquals("Ativado: 15/03/2024", texto(cartao, R.id.ativado));
        assertEquals("15/03/2025", texto(cartao, R.id.validade));
    }

    @Test
    public void validadeNoDiaBissextoEDataInvalida() {
        UserPrefs.save(RuntimeEnvironment.getApplication(), "usuario_data", "29/02/2024");
        // Expiry is the saved date plus one year. 29/02/2024 has no 2025 counterpart, so it rolls
        // to 01/03/2025, and text that cannot be parsed leaves the field empty.
        assertEquals("01/03/2025", texto(abrir(CartaoVirtual.class, null), R.id.validade));
        UserPrefs.save(RuntimeEnvironment.getApplication(), "usuario_data", "sem data");
        assertEquals("", texto(abrir(CartaoVirtual.class, null), R.id.validade));
    }

    @Test
    public void meuPerfilMostraOExtrato() {
        MainActivity main = principal(true);
        clicar(main, R.id.meu_perfil);
        MeuPerfil perfil = seguir(MeuPerfil.class);
        assertEquals("Ana Souza", texto(perfil, R.id.usuario_nome));
        // Totals are shown in reais: 150,00 before discounts minus 15,00 saved gives 135,00 paid.
        assertEquals("R$ 150,00", texto(perfil, R.id.total_sem_desconto));
        assertEquals("R$ 135,00", texto(perfil, R.id.total_pago));
        assertEquals("R$ 15,00", texto(perfil, R.id.total_economizado));
        ListView lista = perfil.findViewById(R.id.lista);
        assertEquals(2, lista.getCount());
        assertEquals(2, lista.getChildCount());
        // Both purchases are in the adapter and laid out as children. Row 1 is rebuilt from the
        // adapter to read its 5,00 discount and 45,00 total.
        View compra = lista.getAdapter().getView(1, null, lista);
        assertEquals("R$ 5,00", ((TextView) compra.findViewById(R.id.desconto)).getText().toString());
        assertEquals("R$ 45,00", ((TextView) compra.findViewById(R.id.total)).getText().toString());

        // Both the edit link and the edit icon must start EditarPerfil.
        clicar(perfil, R.id.editar_perfil);
        proximaIntent(EditarPerfil.class);
        clicar(perfil, R.id.icon_editar);
        proximaIntent(EditarPerfil.class);
    }

    /**
     * Reads the text of the spinner's selected view, which is what the user sees, rather than the
     * adapter item.
     */
    static String escolhido(EditarPerfil tela, int spinner) {
        return ((TextView) ((Spinner) tela.findViewById(spinner)).getSelectedView()).getText().toString();
    }

    @Test
    public void editarPerfilCarregaEAtualiza() {
        UserPrefs.save(RuntimeEnvironment.getApplication(), "usuario_id", "2");
        // User 2 is loaded through Splash, MainActivity, MeuPerfil and EditarPerfil. The state and
        // city spinners are preset from his saved address.
        abrir(Splash.class, null);
        clicar(seguir(MainActivity.class), R.id.meu_perfil);
        clicar(seguir(MeuPerfil.class), R.id.editar_perfil);
        EditarPerfil tela = seguir(EditarPerfil.class);
        assertEquals("Bruno Lima", texto(tela, R.id.nome));
        assertEquals("89200-000", texto(tela, R.id.cep));
        assertEquals("Santa Catarina", escolhido(tela, R.id.estado));
        assertEquals("Joinville", escolhido(tela, R.id.cidade));

        // A name made only of a space fails validation and is not sent.
        digitar(tela, R.id.nome, " ");
        clicar(tela, R.id.enviar);
        assertEquals("Este campo deve ser preenchido!", ((EditText) tela.findViewById(R.id.nome)).getError().toString());

        digitar(tela, R.id.nome, "Bruno Lima Jr");
        clicar(tela, R.id.enviar);
        assertEquals("Cadastro atualizado com sucesso!", alerta().getContentText());
        assertEquals("Bruno Lima Jr", prefs("usuario_nome"));

        // A state without his city: the spinner shows its first city, and that one is sent.
        escolher(tela, R.id.estado, 1);
        assertEquals("Curitiba", escolhido(tela, R.id.cidade));
        digitar(tela, R.id.nome, "Bruno Lima");
        clicar(tela, R.id.enviar);
        assertEquals("Cadastro atualizado com sucesso!", alerta().getContentText());
        assertEquals("Bruno Lima", prefs("usuario_nome"));
    }

    @Test
    public void editarPerfilSemNadaCarregadoMostraOErroDoServidor() throws Exception {
        UserPrefs.save(RuntimeEnvironment.getApplication(), "usuario_id", "2");
        EditarPerfil[] tela = new EditarPerfil[1];
        // The editor opens while the server gives no reply, so nothing is loaded. The fields are
        // then filled with distinct texts, and sending shows the server's user-not-found message.
        semResposta(() -> tela[0] = abrir(EditarPerfil.class, null));
        for (int id : new int[]{R.id.nome, R.id.endereco, R.id.numero, R.id.bairro, R.id.cep, R.id.email})
            digitar(tela[0], id, "Texto " + id);
        clicar(tela[0], R.id.enviar);
        assertEquals("Usuário não encontrado!", alerta().getContentText());
    }
}
