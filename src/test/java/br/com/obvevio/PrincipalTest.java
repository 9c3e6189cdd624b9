/*
 * Tests MainActivity's advertiser list. It covers paging by twenty and the no-connection and
 * no-reply states. It also covers the slide-in filter panel with category, subcategory, city,
 * weekday, discount and hours, keyword search, the visitor newsletter, and the slide menu with
 * sign-out. Finally it covers results handed back by Categorias and MudarLocal. Most tests start
 * from principal(true), a saved user.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obvevio.utils.SlideMenu;

import com.appyvet.rangebar.RangeBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class PrincipalTest extends Apoio {

    @Test
    public void listaCarregaVinteEMaisAoRolar() {
        MainActivity main = principal(true);
        // The default order is by proximity with Farmácia Vida first, and that order alone counts
        // as one filter. The city and category spinners each hold one placeholder entry before
        // their 3 and 2 items.
        assertEquals(20 + 1, linhas(main));
        assertEquals("Farmácia Vida", nome(main, 0));
        assertEquals(1 + 3, ((Spinner) main.findViewById(R.id.cidade)).getCount());
        assertEquals(1 + 2, ((Spinner) main.findViewById(R.id.categoria)).getCount());
        assertEquals("1 FILTRO(S):", texto(main, R.id.total_filtros));
        assertEquals("Proximidade", texto(main, R.id.filtros_text));

        rolarAteOFim(main);
        // Scrolling to the end appends three more rows, and a second scroll adds none.
        assertEquals(24, linhas(main));
    }

    @Test
    public void paginacaoParaNaPaginaCurtaEVoltaComNovaLista() {
        MainActivity main = principal(true);
        rolarAteOFim(main);
        // page=20 came last and counts: the rest, with no row twice.
        assertEquals("Pizzaria Sol", nome(main, 23));
        // Row 19 is the last of the first twenty advertisers.
        assertEquals("Loja 22", nome(main, 19));
        rolarAteOFim(main);
        assertEquals(24, linhas(main));

        // Switching to alphabetical order reloads a fresh first page, and paging works again from
        // there.
        clicar(main, R.id.alfabetica);
        assertEquals(21, linhas(main));
        rolarAteOFim(main);
        assertEquals(24, linhas(main));
        assertEquals("Pizzaria Sol", nome(main, 23));
    }

    @Test
    public void semConexaoMostraAviso() {
        ConnectivityManager rede = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the home screen opens a 'Sem conexão!' dialog first.
        shadowOf(rede).setActiveNetworkInfo(null);
        MainActivity main = principal(true);
        assertEquals("Sem conexão!", ((SweetAlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitleText());
        // No request: only the footer, which a tap doesn't open.
        assertEquals(1, linhas(main));
        tocarLinha(main, 0);
        assertEquals(null, proximaIntent());
    }

    @Test
    public void semRespostaOuSemRedeAsLinhasAntigasSaemDaTela() throws Exception {
        MainActivity main = principal(true);
        semResposta(() -> clicar(main, R.id.alfabetica));
        // Only the footer is left on screen, so no tap reaches a row that is gone.
        assertEquals(1, ((ListView) main.findViewById(R.id.lista)).getChildCount());

        MainActivity outra = principal(true);
        ConnectivityManager rede = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // In the second case, the network is dropped before the filter is cleared, and the old
        // rows must leave the screen here too.
        shadowOf(rede).setActiveNetworkInfo(null);
        clicar(outra, R.id.limpar_filtro);
        assertEquals(1, ((ListView) outra.findViewById(R.id.lista)).getChildCount());
    }

    @Test
    public void filtrosRecarregamAListaEOsRotulos() {
        MainActivity main = principal(true);
        clicar(main, R.id.filtro);
        escolher(main, R.id.subcategorias, 1); // "Selecione a categoria": no subcategory
        Spinner subcategorias = main.findViewById(R.id.subcategorias);
        escolher(main, R.id.categoria, 1);
        // Category 1 lists Padarias and one more subcategory after the placeholder, and category 2
        // lists one.
        assertEquals(3, subcategorias.getCount());
        assertEquals("Padarias", subcategorias.getItemAtPosition(1));
        // The subcategories follow the category last chosen.
        escolher(main, R.id.categoria, 2);
        assertEquals(2, subcategorias.getCount());
        escolher(main, R.id.subcategorias, 1);
        clicar(main, R.id.filtro_filtrar);
        assertEquals(1, linhas(main));
        assertEquals("Farmácia Vida", nome(main, 0));
        // The proximity order, the category and the subcategory make three filters, and only
        // Farmácia Vida matches them.
        assertEquals("3 FILTRO(S):", texto(main, R.id.total_filtros));
        assertTrue(texto(main, R.id.filtros_text).contains("Farmácias"));

        clicar(main, R.id.filtro_limpar);
        escolher(main, R.id.cidade, 1);
        clicar(main, R.id.filtro_seg);
        // filtro_limpar resets the panel, and a selected weekday button turns #EA2D36 red.
        assertEquals(Color.parseColor("#EA2D36"), ((TextView) main.findViewById(R.id.filtro_seg)).getCurrentTextColor());
        clicar(main, R.id.desconto);
        ((RangeBar) main.findViewById(R.id.rangebar)).setRangePinsByValue(8, 18);
        // Pins at 8 and 18 are shown as whole hours in the label.
        assertEquals("Entre 8:00 e 18:00", texto(main, R.id.horario_text));
        clicar(main, R.id.filtro_filtrar);
        assertEquals("Pizzaria Sol", nome(main, 0));
        // City 1, Monday, discount and the 8 to 18 range still fill 21 rows, with Pizzaria Sol
        // first.
        assertEquals(21, linhas(main));
        assertTrue(texto(main, R.id.filtros_text).contains("Curitiba"));
        assertTrue(texto(main, R.id.filtros_text).contains("Seg"));
        assertTrue(texto(main, R.id.filtros_text).contains("Desconto"));

        clicar(main, R.id.limpar_filtro);
        // limpar_filtro, outside the panel, drops every filter and returns to proximity order.
        assertEquals("Farmácia Vida", nome(main, 0));
        assertEquals("Proximidade", texto(main, R.id.filtros_text));
    }

    @Test
    public void buscaPorPalavraEmOrdemAlfabetica() {
        MainActivity main = principal(true);
        clicar(main, R.id.busca);
        assertEquals(View.VISIBLE, main.findViewById(R.id.box_busca).getVisibility());
        digitar(main, R.id.palavra_chave, "pizzaria sol");
        clicar(main, R.id.gobusca);
        assertEquals(1, linhas(main));
        assertEquals("Pizzaria Sol", nome(main, 0));
        assertEquals(View.GONE, main.findViewById(R.id.box_busca).getVisibility());
        String filtros = texto(main, R.id.filtros_text);
        // A search hides the search box, and the lowercase keyword still finds Pizzaria Sol. The
        // label shows the keyword and the alphabetical order.
        assertTrue(filtros.contains("pizzaria sol") && filtros.contains("Alfabética"));

        // A keyword of only spaces is ignored, so both the label and the list stay unchanged.
        digitar(main, R.id.palavra_chave, "  ");
        clicar(main, R.id.gobusca);
        assertEquals(filtros, texto(main, R.id.filtros_text));
        assertEquals(1, linhas(main));
    }

    @Test
    public void newsletterDoVisitante() {
        MainActivity main = principal(false);
        clicar(main, R.id.gonewsletter);
        // An empty e-mail is refused before sending. The same address sent twice gets success the
        // first time and the already-registered message the second.
        assertEquals("Por favor, preencha o campo de e-mail", alerta().getContentText());
        digitar(main, R.id.newsletter_email, "novo@teste.example");
        clicar(main, R.id.gonewsletter);
        assertEquals("E-mail cadastrado com sucesso!", alerta().getContentText());
        clicar(main, R.id.gonewsletter);
        assertEquals("Este e-mail já está cadastrado na newsletter!", alerta().getContentText());
    }

    @Test
    public void menuEFiltroAbremEFechamESairLimpaOUsuario() {
        MainActivity main = principal(true);
        SlideMenu slide = main.findViewById(R.id.slideMenu);
        clicar(main, R.id.menu);
        // The menu button moves the slide to state 2 and turns red. The filter button moves it to
        // state 4 and clears the menu colour, and a second filter click moves it to state 1.
        assertEquals(2, slide.getCurrentState());
        assertEquals(Color.parseColor("#EA2D36"), ((ColorDrawable) main.findViewById(R.id.menu).getBackground()).getColor());
        clicar(main, R.id.filtro);
        assertEquals(4, slide.getCurrentState());
        assertEquals(0, ((ColorDrawable) main.findViewById(R.id.menu).getBackground()).getColor());
        clicar(main, R.id.filtro);
        assertEquals(1, slide.getCurrentState());

        assertEquals("Sair", texto(main, R.id.sair_label_menu));
        clicar(main, R.id.sair);
        // Sign-out clears the name, id, phone and active flag, then opens Login and finishes the
        // home screen.
        assertEquals("", prefs("usuario_nome"));
        assertEquals("", prefs("usuario_id"));
        // Joining two values checks that both are empty in one assertion.
        assertEquals("", prefs("usuario_telefone") + prefs("usuario_ativo"));
        proximaIntent(Login.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void categoriaEscolhidaFiltraALista() {
        MainActivity main = principal(true);
        clicar(main, R.id.categorias);
        // Categorias is started for a result. The test opens it with that intent, picks row 0 and
        // hands its result back through receiveResult.
        IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        Categorias categorias = abrir(Categorias.class, pedido.intent);
        assertEquals(2, linhas(categorias));
        clicarLinha(categorias, 0);
        assertEquals("alimentacao", shadowOf(categorias).getResultIntent().getStringExtra("slug"));

        shadowOf(main).receiveResult(pedido.intent, shadowOf(categorias).getResultCode(), shadowOf(categorias).getResultIntent());
        esperar();
        // The list reloads under the Alimentação filter with two rows, and the label shows only
        // that category.
        assertEquals(2, linhas(main));
        assertEquals("Alimentação", texto(main, R.id.filtros_text));
    }

    @Test
    public void mudarLocalSalvaACidadeEFiltraALista() {
        MainActivity main = principal(true);
        clicar(main, R.id.mudar_local);
        IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        MudarLocal local = abrir(MudarLocal.class, pedido.intent);
        // MudarLocal lists no cities until a state is picked. State 1 lists two, and row 1 saves
        // city id 2 and returns the name Londrina.
        assertEquals(0, linhas(local));
        escolher(local, R.id.estado, 1);
        assertEquals(2, linhas(local));
        clicarLinha(local, 1);
        assertEquals("2", prefs("usuario_cidade_id"));
        Intent resultado = shadowOf(local).getResultIntent();
        assertEquals("Londrina", resultado.getStringExtra("cidade"));

        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
        esperar();
        // Back on the home screen, the list is limited to Padaria Lua and the city label shows
        // Londrina.
        assertEquals(1, linhas(main));
        assertEquals("Padaria Lua", nome(main, 0));
        assertEquals("Londrina", texto(main, R.id.usuario_cidade));
    }

    @Test
    public void sobreEAnuncieAbremEVoltam() {
        MainActivity main = principal(false);
        // Sobre and Anuncie each finish on their goback button.
        clicar(main, R.id.sobre);
        Sobre sobre = seguir(Sobre.class);
        clicar(sobre, R.id.goback);
        assertTrue(sobre.isFinishing());
        clicar(main, R.id.anuncie);
        Anuncie anuncie = seguir(Anuncie.class);
        clicar(anuncie, R.id.goback);
        assertTrue(anuncie.isFinishing());
    }
}
