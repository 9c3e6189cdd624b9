/*
 * Tests the advertiser details screen from start to finish. Each test places the user at fixed
 * coordinates, opens the home list, taps a row and follows the started activity to
 * DetalhesAnunciante. It then checks the text fields, the contact intents, which optional blocks
 * are shown, the route screen, the GPS prompt, the buttons that depend on a saved user, the
 * category link and the club links. The local helpers build on the inherited ones. mapa reads the
 * map as text, so every map check is a string comparison of markers and camera.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DetalhesTest extends Apoio {

    /** The details of the home list's first row, nearest to the user at Pizzaria Sol. */
    static DetalhesAnunciante detalhes(boolean comUsuario, int linha) {
        // The user is placed at exactly Pizzaria Sol's coordinates. That is why the distance reads
        // 0 m and both the marker and the camera sit at (-25.43, -49.27).
        localizar(-25.43, -49.27);
        MainActivity main = principal(comUsuario);
        clicarLinha(main, linha);
        return seguir(DetalhesAnunciante.class);
    }

    /**
     * The map fragment's root view is cast to a TextView. In this setup it renders one line per
     * marker and then a camera line, and the assertions match those lines.
     */
    static String mapa(FragmentActivity tela) {
        return ((TextView) tela.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    }

    /**
     * Checks every given id against the same expected visibility. The failure message is the
     * resource entry name, so a failing check names the view instead of printing a bare int. An
     * empty ids array asserts nothing.
     */
    static void visivel(int esperado, DetalhesAnunciante tela, int... ids) {
        for (int id : ids)
            assertEquals(tela.getResources().getResourceEntryName(id), esperado, tela.findViewById(id).getVisibility());
    }

    @Test
    public void camposContatosEMapa() {
        DetalhesAnunciante tela = detalhes(false, 0);
        assertEquals("Pizzaria Sol", texto(tela, R.id.nome));
        assertEquals("Pizzaria", texto(tela, R.id.categoria));
        assertEquals("Rua A, 10, Curitiba-PR", texto(tela, R.id.endereco2));
        assertEquals("Você está a 0 m", texto(tela, R.id.distancia));
        assertTrue(mapa(tela).contains("Marcador: Pizzaria Sol (-25.43, -49.27)\nCâmera: (-25.43, -49.27) zoom 15.0"));

        assertEquals("(41) 3333-0001 / (41) 99999-0001", texto(tela, R.id.telefone));
        clicar(tela, R.id.telefone_box);
        // The phone box opens a list dialog, and item 1 is the second number shown above. The dial
        // intent must therefore carry (41) 99999-0001 as a tel: URI, with its spaces and
        // punctuation kept.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent discar = proximaIntent();
        assertEquals(Intent.ACTION_DIAL, discar.getAction());
        assertEquals("tel:(41) 99999-0001", discar.getData().toString());

        clicar(tela, R.id.email_box);
        // The e-mail intent is read through escolhido(), as the share text is below. The site and
        // Facebook links are read straight from proximaIntent().
        assertEquals("sol@pizza.example", escolhido().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        clicar(tela, R.id.site_box);
        assertEquals("http://www.sol.example", proximaIntent().getDataString());
        clicar(tela, R.id.facebook);
        assertEquals("http://social.example/sol", proximaIntent().getDataString());
        // Pizzaria Sol only opens a Facebook link, so the other four social buttons must be hidden
        // rather than shown empty.
        visivel(View.GONE, tela, R.id.twitter, R.id.google, R.id.instagram, R.id.pinterest);
    }

    @Test
    public void promocoesCompartilharHorariosEVaziosOcultos() {
        DetalhesAnunciante tela = detalhes(false, 0);
        // Pizzaria Sol has a single 20% discount, so the promotions box and slot 1 are shown while
        // slots 2 and 7 stay hidden.
        visivel(View.VISIBLE, tela, R.id.promocoes, R.id.promo1, R.id.obs_vantagens, R.id.telefone_box, R.id.email_box, R.id.site_box);
        visivel(View.GONE, tela, R.id.promo2, R.id.promo7);
        assertEquals("20%", texto(tela, R.id.desconto1));

        clicar(tela, R.id.share);
        // The shared text joins name, category, promotion note and opening hours one per line. A
        // blank line then separates them from the advertiser's page under the alimentacao slug.
        assertEquals("Pizzaria Sol\nAlimentação\nNão cumulativo\nHorário de Funcionamento: 18h às 23h\n"
                + "\nhttp://www.anunciantes.example/alimentacao/pizzaria-sol", escolhido().getStringExtra(Intent.EXTRA_TEXT));

        // ver_horarios toggles the hours panel: the first click shows it and the second hides it
        // again.
        clicar(tela, R.id.ver_horarios);
        visivel(View.VISIBLE, tela, R.id.horarios_funcionamento);
        clicar(tela, R.id.ver_horarios);
        visivel(View.GONE, tela, R.id.horarios_funcionamento);

        // Farmácia Vida has no discounts, phones, e-mail, site or social links.
        MainActivity main = principal(false);
        // The keyword search for vida narrows the list so that row 0 is Farmácia Vida.
        digitar(main, R.id.palavra_chave, "vida");
        clicar(main, R.id.gobusca);
        clicarLinha(main, 0);
        tela = seguir(DetalhesAnunciante.class);
        assertEquals("Farmácia Vida", texto(tela, R.id.nome));
        // When an advertiser has no promotions, the promotion note obs_promo is hidden along with
        // the promotions box.
        visivel(View.GONE, tela, R.id.promocoes, R.id.obs_promo, R.id.telefone_box, R.id.email_box, R.id.site_box,
                R.id.facebook, R.id.twitter);
    }

    @Test
    public void rotaMostraDestinoEPosicao() {
        DetalhesAnunciante detalhes = detalhes(false, 0);
        clicar(detalhes, R.id.ver_rota);
        // ver_rota starts Rota for the same advertiser. Because the user and the destination share
        // one point, both markers and the camera use the same coordinates.
        Rota rota = seguir(Rota.class);
        assertEquals("Pizzaria Sol", texto(rota, R.id.titulo));
        // Rota joins street and city with a bare comma, while the details screen uses a comma and
        // a space. The two expected addresses therefore differ by one space.
        assertEquals("Rua A, 10,Curitiba-PR", texto(rota, R.id.endereco));
        assertEquals("Marcador: Pizzaria Sol (-25.43, -49.27)\nMarcador: Você está aqui (-25.43, -49.27)\n"
                + "Câmera: (-25.43, -49.27) zoom 15.0", mapa(rota));

        // The providers are on, but none has a fix: only the destination is marked.
        shadowOf((LocationManager) rota.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        abrir(Splash.class, null);
        // Rota is rebuilt from the earlier Rota's own intent, so it shows the same advertiser but
        // reads the location after the GPS fix was cleared.
        assertEquals("Marcador: Pizzaria Sol (-25.43, -49.27)\nCâmera: (-25.43, -49.27) zoom 15.0", mapa(abrir(Rota.class, rota.getIntent())));
    }

    @Test
    public void semGpsPedeAsConfiguracoes() {
        DetalhesAnunciante tela = detalhes(false, 0);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off on the application's LocationManager before the click. The click
        // then raises the 'Atenção!' dialog instead of starting Rota.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        clicar(tela, R.id.ver_rota);
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Atenção!", shadowOf(alerta).getTitle().toString());
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending work runs before the next intent is read. The positive button must lead to the
        // system location settings.
        esperar();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, proximaIntent().getAction());
    }

    @Test
    public void botoesConformeOUsuario() {
        DetalhesAnunciante tela = detalhes(false, 0);
        // With no saved user, the sign-up, login and club buttons show and the card button is
        // hidden. Each of these buttons must start its own screen.
        visivel(View.VISIBLE, tela, R.id.open_cad_cliente, R.id.open_cliente_login, R.id.entre_clube);
        visivel(View.GONE, tela, R.id.open_detail_card);
        clicar(tela, R.id.open_cad_cliente);
        proximaIntent(Cadastro.class);
        clicar(tela, R.id.open_cliente_login);
        proximaIntent(Login.class);

        tela = detalhes(true, 0);
        // With a saved user it is the reverse, and the promotion note tells the member to show the
        // card.
        visivel(View.VISIBLE, tela, R.id.open_detail_card);
        visivel(View.GONE, tela, R.id.open_cad_cliente, R.id.open_cliente_login, R.id.entre_clube);
        assertEquals("Apresente seu cartão na hora de comprar!", texto(tela, R.id.obs_promo));
        clicar(tela, R.id.open_detail_card);
        proximaIntent(CartaoVirtual.class);
    }

    @Test
    public void categoriaAbreSeusAnunciantesComPaginas() {
        // Row 1 of the home list is Loja 04, and its category link must carry the slug saude.
        DetalhesAnunciante detalhes = detalhes(false, 1);
        assertEquals("Loja 04", texto(detalhes, R.id.nome));
        clicar(detalhes, R.id.categoria);
        Intent intent = proximaIntent(CategoriasAnunciantes.class);
        assertEquals("saude", intent.getStringExtra("slug"));
        CategoriasAnunciantes tela = abrir(CategoriasAnunciantes.class, intent);
        assertEquals("Saúde", texto(tela, R.id.categoria));
        assertEquals(20 + 1, linhas(tela));
        // Scrolling to the end loads the last two saude advertisers onto the first page of twenty.
        rolarAteOFim(tela);
        assertEquals(22 + 1, linhas(tela));
        // By proximity: Loja 04 to Loja 24, then Farmácia Vida; page=20 skips none.
        assertEquals("Loja 24", nome(tela, 20));
        rolarAteOFim(tela);
        // Index 22 is the extra row after the 22 advertisers, and tapping it must start no
        // activity.
        tocarLinha(tela, 22);
        assertEquals(null, proximaIntent());

        clicarLinha(tela, 21);
        detalhes = seguir(DetalhesAnunciante.class);
        assertEquals("Farmácia Vida", texto(detalhes, R.id.nome));
        // Row 21 is the farthest advertiser, so its distance is given in km with one decimal and a
        // comma as the decimal separator.
        assertEquals("Você está a 105,9 km", texto(detalhes, R.id.distancia));
    }

    @Test
    public void linksDoClube() {
        DetalhesAnunciante tela = detalhes(false, 0);
        // The details page and the home menu each open their own club URL on different hosts, so
        // both are checked.
        clicar(tela, R.id.entre_clube);
        assertEquals("https://www.anunciantes.example/entre-club", proximaIntent().getDataString());
        MainActivity main = principal(false);
        clicar(main, R.id.clube);
        assertEquals("https://www.portal.example/entre-club", proximaIntent().getDataString());
    }
}
