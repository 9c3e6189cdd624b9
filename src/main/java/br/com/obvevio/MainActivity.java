/*
 * Drives the main screen, which lists empresas fetched from the server at Utils.URL, with a slide
 * menu for navigation and a filter panel for order, city, category, subcategory, weekdays and
 * keyword search. Every filter control writes into listFiltro, where plain keys hold display
 * labels and "slug_" keys hold query values. carregaFiltro empties the list, rebuilds the shared
 * urlAtivo from GPS position, stored user preferences and those slug keys, and starts
 * carregaLista. carregaLista parses the XML reply on the UI thread, fills the three spinners once,
 * refreshes stored user fields and appends rows to listAnunciantes for the adapter. Scrolling to
 * the footer asks for more through the same urlAtivo, guarded by flag_loading, until a reply holds
 * fewer than 20 empresas.
 */
package br.com.obvevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obvevio.adapters.AdapterAnunciantes;
import br.com.obvevio.utils.GPSTracker;
import br.com.obvevio.utils.SlideMenu;
import br.com.obvevio.utils.UserPrefs;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyvet.rangebar.RangeBar;
import com.facebook.login.LoginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Its fields hold the views looked up in onCreate and the state shared by the click listeners, the
 * spinner listeners and the two loading tasks, all of which run on the UI thread except
 * doInBackground.
 */
public class MainActivity extends BaseActivity {

    Intent it;
    ListView lista;
    /**
     * The "load more" row at the end of the list. It stays attached while more pages may follow,
     * is removed after a reply with fewer than 20 empresas, and is attached again by
     * carregaFiltro.
     */
    View footerView;
    ImageView menu, filtro, busca_icon, foto;
    TextView email, nome, cidade, total_filtros, filtros_text;
    /**
     * Built over listAnunciantes itself, so the list changes only by editing that ArrayList and
     * then calling notifyDataSetChanged.
     */
    AdapterAnunciantes adapter;
    Spinner cidades, categorias, subcategorias;
    LinearLayout box_busca;

    ImageView proximidade_icon, alfabetica_icon, desconto_icon;
    TextView proximidade_text, alfabetica_text, desconto_text;
    TextView filtro_dom, filtro_seg, filtro_ter, filtro_qua, filtro_qui, filtro_sex, filtro_sab;
    EditText palavra_chave, newsletter;

    RangeBar horario;
    TextView horario_text;

    /**
     * True while a carregaLista request is running, so onScroll starts no second request. A short
     * reply also leaves it true, which keeps paging off until the next full reply.
     */
    boolean flag_loading;
    Uri.Builder urlAnunciantes = Uri.parse(Utils.URL).buildUpon();
    /**
     * The one query builder shared by carregaFiltro, which clears and rebuilds it for each new
     * search, and onScroll, which adds a page value to it. What onCreate puts here lasts only
     * until the first carregaFiltro call.
     */
    Uri.Builder urlAtivo = Uri.parse(Utils.URL).buildUpon();
    /**
     * One map per empresa. Every value is a String except "fotos", an ArrayList<String>, which is
     * why the values are typed Object. DetalhesAnunciante receives a whole map as an extra.
     */
    private ArrayList<HashMap<String, Object>> listAnunciantes = new ArrayList<HashMap<String, Object>>();
    /**
     * Filled once, from the first reply that holds "cidades" elements. Spinner position 0 is the
     * "Cidade:" header, so position p maps to index p - 1 here.
     */
    private ArrayList<HashMap<String, String>> listCidades = new ArrayList<HashMap<String, String>>();
    /**
     * Filled once, like listCidades. Each map holds "slug" and "nome", and "nome" is read from the
     * reply's "categoria" element.
     */
    private ArrayList<HashMap<String, String>> listCategorias = new ArrayList<HashMap<String, String>>();
    /**
     * Every subcategory from the first reply that holds them, each with "id", "nome" and the slug
     * of its "categoria". changeSubCategorias picks from this list.
     */
    private ArrayList<HashMap<String, String>> listSubCategorias = new ArrayList<HashMap<String, String>>();
    /**
     * Only the subcategories now shown in the subcategory spinner, in spinner order, so its
     * listener can map position idx to index idx - 1.
     */
    private ArrayList<HashMap<String, String>> listSubCategoriasByCat = new ArrayList<HashMap<String, String>>();

    /**
     * The active filters. Each plain key such as "ordernar" or "seg" holds the text shown in
     * filtros_text, and its "slug_" twin holds the value carregaFiltro sends as a query parameter.
     * Handlers add or remove the two keys together.
     */
    private HashMap<String, String> listFiltro = new HashMap<String, String>();

    SlideMenu slide;
    /**
     * Read from Splash's static field when this activity is created. Every call on it sits in a
     * try block, so any exception, a null field included, is only logged and the location
     * parameters are left out.
     */
    GPSTracker gps = Splash.gps;
    private ImageView mCartaoVirtual;

    private View.OnClickListener aoSelecionarCartaoVirtual = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent it = new Intent(getApplicationContext(), CartaoVirtual.class);
            startActivity(it);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before content is set, so this line must stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // If canGetLocation is false, the user is offered the location settings dialog. The list
        // still loads, and it may do so without lat and lng.
        try {
            if (!gps.canGetLocation()) {
                gps.showSettingsAlert(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.it = getIntent();

        urlAnunciantes.appendQueryParameter("action", "empresas");
        urlAnunciantes.appendQueryParameter("page", "0");
        try {
            urlAnunciantes.appendQueryParameter("lat", gps.getLatitude() + "");
            urlAnunciantes.appendQueryParameter("lng", gps.getLongitude() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (UserPrefs.has(getApplicationContext(), "usuario_cidade_id"))
            urlAnunciantes.appendQueryParameter("slug_cidade", UserPrefs.get(getApplicationContext(), "usuario_cidade_id"));

        // Starting parameters for urlAtivo, which onScroll can use if no carregaFiltro has run, as
        // happens when there is no network. carregaFiltro calls clearQuery and rebuilds every
        // parameter.
        urlAtivo.appendQueryParameter("action", "empresas");
        urlAtivo.appendQueryParameter("page", "0");
        // If getLatitude succeeds and getLongitude throws, only "lat" is added. Either way the
        // exception is logged and the setup goes on.
        try {
            urlAtivo.appendQueryParameter("lat", gps.getLatitude() + "");
            urlAtivo.appendQueryParameter("lng", gps.getLongitude() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        urlAtivo.appendQueryParameter("cidades", "true");
        urlAtivo.appendQueryParameter("categorias", "true");
        urlAtivo.appendQueryParameter("subcategorias", "true");
        if (UserPrefs.has(getApplicationContext(), "usuario_cidade_id"))
            urlAtivo.appendQueryParameter("slug_cidade", UserPrefs.get(getApplicationContext(), "usuario_cidade_id"));
        if (UserPrefs.has(getApplicationContext(), "usuario_id"))
            urlAtivo.appendQueryParameter("user", UserPrefs.get(getApplicationContext(), "usuario_id"));

        // The last menu entry reads "Sair" when a user id is stored and "Login" otherwise. Its
        // click handler, set further down, runs the same logout and Login screen in both cases.
        if (UserPrefs.has(getApplicationContext(), "usuario_id")) {
            TextView msg =  (TextView) findViewById(R.id.sair_label_menu);
            msg.setText("Sair");
        } else {
            TextView msg =  (TextView) findViewById(R.id.sair_label_menu);
            msg.setText("Login");
        }

        slide = (SlideMenu) findViewById(R.id.slideMenu);
        menu = (ImageView) findViewById(R.id.menu);
        filtro = (ImageView) findViewById(R.id.filtro);
        busca_icon = (ImageView) findViewById(R.id.busca);
        box_busca = (LinearLayout) findViewById(R.id.box_busca);
        cidades = (Spinner) findViewById(R.id.cidade);
        categorias = (Spinner) findViewById(R.id.categoria);
        subcategorias = (Spinner) findViewById(R.id.subcategorias);

        foto = (ImageView) findViewById(R.id.usuario_imagem);
        nome = (TextView) findViewById(R.id.usuario_nome);
        email = (TextView) findViewById(R.id.usuario_email);
        cidade = (TextView) findViewById(R.id.usuario_cidade);
        total_filtros = (TextView) findViewById(R.id.total_filtros);
        filtros_text = (TextView) findViewById(R.id.filtros_text);

        proximidade_icon = (ImageView) findViewById(R.id.proximidade_icon);
        proximidade_text = (TextView) findViewById(R.id.proximidade_text);
        alfabetica_icon = (ImageView) findViewById(R.id.alfabetica_icon);
        alfabetica_text = (TextView) findViewById(R.id.alfabetica_text);
        desconto_icon = (ImageView) findViewById(R.id.desconto_icon);
        desconto_text = (TextView) findViewById(R.id.desconto_text);

        filtro_dom = (TextView) findViewById(R.id.filtro_dom);
        filtro_seg = (TextView) findViewById(R.id.filtro_seg);
        filtro_ter = (TextView) findViewById(R.id.filtro_ter);
        filtro_qua = (TextView) findViewById(R.id.filtro_qua);
        filtro_qui = (TextView) findViewById(R.id.filtro_qui);
        filtro_sex = (TextView) findViewById(R.id.filtro_sex);
        filtro_sab = (TextView) findViewById(R.id.filtro_sab);

        palavra_chave = (EditText) findViewById(R.id.palavra_chave);
        newsletter = (EditText) findViewById(R.id.newsletter_email);

        horario = (RangeBar) findViewById(R.id.rangebar);
        horario.setRangePinsByValue(0, 23);
        horario_text = (TextView) findViewById(R.id.horario_text);

        // The profile picture is loaded off the UI thread from the stored Facebook id. Without
        // that id the layout's image stays.
        if (UserPrefs.has(getApplicationContext(), "usuario_facebook"))
            new loadProfilePicture().execute(UserPrefs.get(getApplicationContext(), "usuario_facebook"));

        if (UserPrefs.has(getApplicationContext(), "usuario_nome"))
            nome.setText(UserPrefs.get(getApplicationContext(), "usuario_nome"));
        // With no stored email, the email row is hidden and takes no space.
        if (UserPrefs.has(getApplicationContext(), "usuario_email"))
            email.setText(UserPrefs.get(getApplicationContext(), "usuario_email"));
        else
            email.setVisibility(View.GONE);
        if (UserPrefs.has(getApplicationContext(), "usuario_cidade"))
            cidade.setText(UserPrefs.get(getApplicationContext(), "usuario_cidade"));

        lista = (ListView) findViewById(R.id.lista);
        adapter = new AdapterAnunciantes(getApplicationContext(), listAnunciantes);
        lista.setAdapter(adapter);
        // idx can be used directly as a listAnunciantes index, because there is no header and the
        // footer is added as not selectable, so clicks reach only data rows. The map is passed as
        // a Serializable extra.
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
                Intent it = new Intent(getApplicationContext(), DetalhesAnunciante.class);
                it.putExtra("empresa", listAnunciantes.get(idx));
                startActivity(it);
            }
        });
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because ListView lays out footer views itself. The view is kept
        // in a field so it can be removed and added again.
        footerView = inflater.inflate(R.layout.loadmore, null, false);
        lista.addFooterView(footerView, null, false);
        lista.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Runs on every scroll frame, so it only compares positions. The list, the footer and
            // flag_loading decide whether a request starts.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // The last visible position equals the total count only when the footer is on
                // screen. The footer alone is on screen until a row has been loaded, so nothing is
                // paged before the first load (or at all, without a connection).
                if (lastInScreen == totalItemCount && !listAnunciantes.isEmpty()) {
                    if (!flag_loading) {
                        // totalItemCount counts the footer, so totalItemCount - 1 is the number of
                        // rows already loaded. With 20 rows plus the footer it is 21, which sends
                        // page=20. carregaLista then appends the new rows after the ones already
                        // in the list, because it never clears it.
                        urlAtivo.appendQueryParameter("page", (totalItemCount - 1) + "");
                        Log.i("JSON", urlAtivo.build().toString());
                        new carregaLista().execute(urlAtivo.build().toString());
                    }
                }
            }
        });

        // The first load is the only one that asks the server for the city, category and
        // subcategory lists and the user record, through the four true flags.
        if (Utils.isNetworkAvailable(this)) {
            // Proximidade is the starting order. Its label counts as one of the filters shown in
            // the header.
            listFiltro.put("ordernar", "Proximidade");
            listFiltro.put("slug_ordernar", "proximidade");
            carregaFiltro(true, true, true, true);
        } else {
            showToast(SweetAlertDialog.ERROR_TYPE, "Sem conexão!", "Por favor, conecte a internet!");
        }

        findViewById(R.id.meu_perfil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), MeuPerfil.class);
                startActivity(it);
            }
        });

        findViewById(R.id.anuncie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Anuncie.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.categorias).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), Categorias.class);
                // Request code 1 is shared with MudarLocal. onActivityResult tells the two replies
                // apart by the extra they carry.
                startActivityForResult(it, 1);
            }
        });

        findViewById(R.id.perguntas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), PerguntasFrequentes.class);
                startActivity(it);
            }
        });

        findViewById(R.id.clube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the link to whatever app on the device handles it, usually a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/entre-club"));
                startActivity(intent);
            }
        });

        findViewById(R.id.assine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Assine.class));
            }
        });

        findViewById(R.id.contato).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), Contato.class);
                startActivity(it);
            }
        });

        findViewById(R.id.sobre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), Sobre.class);
                startActivity(it);
            }
        });

        findViewById(R.id.cartao_fidelidade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), CartaoVirtual.class);
                startActivity(it);
            }
        });

        findViewById(R.id.mudar_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), MudarLocal.class);
                startActivityForResult(it, 1);
            }
        });

        findViewById(R.id.sair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored user data is cleared before Login starts. finish() removes this screen,
                // so Back from Login does not return to a list built for the old user.
                callFacebookLogout();
                Intent it = new Intent(getApplicationContext(), Login.class);
                startActivity(it);
                finish();
            }
        });

        // The slide states handled here match onSlideStateChange below. In state 2 a tap closes
        // the slide. Any other state is closed first and then opened with open(false, true), and
        // the menu button gets the highlight.
        menu.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (slide.getCurrentState() == 2) {
                    slide.close(true);

                    menu.setBackgroundColor(Color.TRANSPARENT);
                    filtro.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    slide.close(true);
                    slide.open(false, true);

                    menu.setBackgroundColor(Color.parseColor("#EA2D36"));
                    filtro.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        busca_icon.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Hiding the box also drops focus and closes the keyboard.
                if (box_busca.getVisibility() == View.VISIBLE) {
                    palavra_chave.clearFocus();
                    box_busca.setVisibility(View.GONE);
                    busca_icon.setBackgroundColor(Color.TRANSPARENT);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(palavra_chave.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    busca_icon.setBackgroundColor(Color.parseColor("#EA2D36"));
                    box_busca.setVisibility(View.VISIBLE);

                    // Posted so that focus and the soft keyboard are requested after the
                    // visibility change has been handled on the UI thread's queue, when the field
                    // can take focus.
                    palavra_chave.post(new Runnable() {
                        @Override
                        public void run() {
                            palavra_chave.requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(palavra_chave, 0);
                        }
                    });
                }
            }
        });

        findViewById(R.id.limpar_filtro).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // First the panel is reset through the filtro_limpar click handler (spinners,
                // weekday chips, order icons, time range). Then limpar_filtro(true) empties the
                // list and reloads it in proximity order.
                findViewById(R.id.filtro_limpar).performClick();

                limpar_filtro(true);
            }
        });

        // Each of the three order buttons stores its label and slug under the same two keys, so
        // choosing one replaces the previous order. It highlights its own icon and text, dims the
        // other two and reloads at once.
        findViewById(R.id.proximidade).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                listFiltro.put("ordernar", "Proximidade");
                listFiltro.put("slug_ordernar", "proximidade");

                proximidade_icon.setImageResource(R.drawable.icon_proximidade_active);
                proximidade_text.setTextColor(Color.parseColor("#EDDD12"));
                alfabetica_icon.setImageResource(R.drawable.icon_alfabetica);
                alfabetica_text.setTextColor(Color.parseColor("#FFFFFF"));
                desconto_icon.setImageResource(R.drawable.icon_desconto);
                desconto_text.setTextColor(Color.parseColor("#FFFFFF"));

                // All four flags are false, so the reply carries no spinner lists and no user
                // record. Those come only from the first load.
                carregaFiltro(false, false, false, false);

                slide.close(true);
            }
        });
        // Also runs without a network, unlike the put inside the isNetworkAvailable block, so
        // listFiltro always starts with an order. HashMap.put replaces the values that are already
        // there.
        listFiltro.put("ordernar", "Proximidade");
        listFiltro.put("slug_ordernar", "proximidade");

        findViewById(R.id.alfabetica).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                listFiltro.put("ordernar", "Alfabética");
                listFiltro.put("slug_ordernar", "alfabetica");

                proximidade_icon.setImageResource(R.drawable.icon_proximidade);
                proximidade_text.setTextColor(Color.parseColor("#FFFFFF"));
                alfabetica_icon.setImageResource(R.drawable.icon_alfabetica_active);
                alfabetica_text.setTextColor(Color.parseColor("#EDDD12"));
                desconto_icon.setImageResource(R.drawable.icon_desconto);
                desconto_text.setTextColor(Color.parseColor("#FFFFFF"));

                carregaFiltro(false, false, false, false);

                slide.close(true);
            }
        });

        findViewById(R.id.desconto).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                listFiltro.put("ordernar", "Desconto");
                listFiltro.put("slug_ordernar", "desconto");

                proximidade_icon.setImageResource(R.drawable.icon_proximidade);
                proximidade_text.setTextColor(Color.parseColor("#FFFFFF"));
                alfabetica_icon.setImageResource(R.drawable.icon_alfabetica);
                alfabetica_text.setTextColor(Color.parseColor("#FFFFFF"));
                desconto_icon.setImageResource(R.drawable.icon_desconto_active);
                desconto_text.setTextColor(Color.parseColor("#EDDD12"));

                carregaFiltro(false, false, false, false);

                slide.close(true);
            }
        });

        // All seven weekday chips share one listener, which tells them apart by view id. Toggling
        // a chip only edits listFiltro, and the list reloads only when filtro_filtrar is pressed.
        filtro_dom.setOnClickListener(filtro_semana);
        filtro_seg.setOnClickListener(filtro_semana);
        filtro_ter.setOnClickListener(filtro_semana);
        filtro_qua.setOnClickListener(filtro_semana);
        filtro_qui.setOnClickListener(filtro_semana);
        filtro_sex.setOnClickListener(filtro_semana);
        filtro_sab.setOnClickListener(filtro_semana);

        // The same pattern as the menu button, for state 4 and open(true, true), with the filter
        // button highlighted.
        filtro.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (slide.getCurrentState() == 4) {
                    slide.close(true);

                    menu.setBackgroundColor(Color.TRANSPARENT);
                    filtro.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    slide.close(true);
                    slide.open(true, true);

                    menu.setBackgroundColor(Color.TRANSPARENT);
                    filtro.setBackgroundColor(Color.parseColor("#EA2D36"));
                }
            }
        });

        // Keeps the button highlights in step when the slide changes by a gesture as well as by a
        // button. State 1 clears both, 2 highlights menu, 4 highlights filtro, and any other state
        // leaves the colors as they are.
        slide.setOnSlideStateChangeListener(new SlideMenu.OnSlideStateChangeListener() {

            @Override
            public void onSlideStateChange(int state) {

                if (state == 1) {
                    filtro.setBackgroundColor(Color.TRANSPARENT);
                    menu.setBackgroundColor(Color.TRANSPARENT);
                }
                if (state == 2) {
                    menu.setBackgroundColor(Color.parseColor("#EA2D36"));
                    filtro.setBackgroundColor(Color.TRANSPARENT);
                }
                if (state == 4) {
                    menu.setBackgroundColor(Color.TRANSPARENT);
                    filtro.setBackgroundColor(Color.parseColor("#EA2D36"));
                }
            }

            @Override
            public void onSlideOffsetChange(float percent) {
            }
        });

        // Both pin values come from the range bar's 0 to 23 scale, so the label shows whole hours,
        // for example "Entre 8:00 e 18:00". The handler changes only horario_text.
        horario.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                horario_text.setText("Entre " + leftPinValue + ":00 e " + rightPinValue + ":00");
            }
        });

        // Position 0 of each spinner is its header row, so only a real choice sets a label. The
        // slug keys were already set by the spinners' own listeners when the choice was made.
        findViewById(R.id.filtro_filtrar).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (categorias.getSelectedItemPosition() != 0)
                    listFiltro.put("categoria", categorias.getSelectedItem().toString());

                if (subcategorias.getSelectedItemPosition() != 0)
                    listFiltro.put("subcategoria", subcategorias.getSelectedItem().toString());

                carregaFiltro(false, false, false, false);
                slide.close(true);
            }
        });

        // Resets the panel's filters and its controls without reloading the list. Whoever wants a
        // reload calls carregaFiltro or limpar_filtro after this.
        findViewById(R.id.filtro_limpar).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                listFiltro.remove("cidade");
                listFiltro.remove("slug_cidade");

                listFiltro.remove("categoria");
                listFiltro.remove("slug_categoria");
                listFiltro.remove("categoria");

                listFiltro.remove("dom");
                listFiltro.remove("slug_dom");
                listFiltro.remove("seg");
                listFiltro.remove("slug_seg");
                listFiltro.remove("ter");
                listFiltro.remove("slug_ter");
                listFiltro.remove("qua");
                listFiltro.remove("slug_qua");
                listFiltro.remove("qui");
                listFiltro.remove("slug_qui");
                listFiltro.remove("sex");
                listFiltro.remove("slug_sex");
                listFiltro.remove("sab");
                listFiltro.remove("slug_sab");

                listFiltro.remove("ordernar");
                listFiltro.remove("slug_ordernar");

                // Each setSelection is posted rather than called at once, so it runs after the
                // current click has been handled, on the UI thread's queue.
                cidades.post(new Runnable() {
                    @Override
                    public void run() {
                        cidades.setSelection(0);
                    }
                });

                categorias.post(new Runnable() {
                    @Override
                    public void run() {
                        categorias.setSelection(0);
                    }
                });

                subcategorias.post(new Runnable() {
                    @Override
                    public void run() {
                        subcategorias.setSelection(0);
                        // Rebuilding with "false" puts the two placeholder rows back and installs
                        // a listener that maps every position to "no subcategory".
                        changeSubCategorias("false");
                    }
                });

                filtro_dom.setBackgroundResource(R.drawable.rounded_blue);
                filtro_dom.setTextColor(Color.parseColor("#FFFFFF"));
                filtro_seg.setBackgroundResource(R.drawable.rounded_blue);
                filtro_seg.setTextColor(Color.parseColor("#FFFFFF"));
                filtro_ter.setBackgroundResource(R.drawable.rounded_blue);
                filtro_ter.setTextColor(Color.parseColor("#FFFFFF"));
                filtro_qua.setBackgroundResource(R.drawable.rounded_blue);
                filtro_qua.setTextColor(Color.parseColor("#FFFFFF"));
                filtro_qui.setBackgroundResource(R.drawable.rounded_blue);
                filtro_qui.setTextColor(Color.parseColor("#FFFFFF"));
                filtro_sex.setBackgroundResource(R.drawable.rounded_blue);
                filtro_sex.setTextColor(Color.parseColor("#FFFFFF"));
                filtro_sab.setBackgroundResource(R.drawable.rounded_blue);
                filtro_sab.setTextColor(Color.parseColor("#FFFFFF"));

                proximidade_icon.setImageResource(R.drawable.icon_proximidade);
                proximidade_text.setTextColor(Color.parseColor("#FFFFFF"));
                alfabetica_icon.setImageResource(R.drawable.icon_alfabetica);
                alfabetica_text.setTextColor(Color.parseColor("#FFFFFF"));
                desconto_icon.setImageResource(R.drawable.icon_desconto);
                desconto_text.setTextColor(Color.parseColor("#FFFFFF"));

                // Same 0 to 23 range as in onCreate, which makes the range bar listener reset the
                // label as well.
                horario.setRangePinsByValue(0, 23);
            }
        });

        findViewById(R.id.gobusca).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // The check trims the text, but the stored label and slug use the text as typed,
                // so leading or trailing spaces stay in both.
                if (palavra_chave.getText().toString().trim().length() > 0) {
                    // Passing false empties the list and every filter without reloading. The
                    // search then sets its own filters and makes a single request below.
                    limpar_filtro(false);
                    listFiltro.put("palavra_chave", palavra_chave.getText().toString());
                    // Spaces become hyphens in the slug, so "pizza grande" is sent as
                    // slug_palavra_chave=pizza-grande while the label stays as typed.
                    listFiltro.put("slug_palavra_chave", palavra_chave.getText().toString().replace(" ", "-"));
                    if (UserPrefs.has(getApplicationContext(), "usuario_cidade_id"))
                        listFiltro.put("slug_cidade", UserPrefs.get(getApplicationContext(), "usuario_cidade_id"));
                    listFiltro.put("ordernar", "Alfabética");
                    listFiltro.put("slug_ordernar", "alfabetica");

                    box_busca.setVisibility(View.GONE);
                    busca_icon.setBackgroundColor(Color.TRANSPARENT);

                    carregaFiltro(false, false, false, false);

                    Log.i("JSON", palavra_chave.getText().toString() + " - " + listFiltro.get("slug_palavra_chave"));
                }
            }
        });

        findViewById(R.id.gonewsletter).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (newsletter.getText().toString().trim().length() > 0) {

                    // appendQueryParameter encodes the email, so characters such as "+" or "@"
                    // reach the server intact in the query string.
                    String url = Uri.parse(Utils.URL).buildUpon()
                            .appendQueryParameter("action", "newsletter")
                            .appendQueryParameter("email", newsletter.getText().toString())
                            .build().toString();

                    new newsletter().execute(url);
                } else {
                    showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Por favor, preencha o campo de e-mail");
                }
            }
        });

        // A logged-in user gets no newsletter box. A user who is not logged in gets no loyalty
        // card box and no profile entry. The first load may also hide a box, depending on the
        // stored "usuario_ativo".
        if (UserPrefs.has(getApplicationContext(), "usuario_id")) {
            findViewById(R.id.newsletter).setVisibility(View.GONE);
        }

        if (!UserPrefs.has(getApplicationContext(), "usuario_id")) {
            findViewById(R.id.box_cartaofidelidade).setVisibility(View.GONE);
            findViewById(R.id.meu_perfil).setVisibility(View.GONE);
        }
    }


    /**
     * Empties the list and listFiltro, then resets the weekday chips, the order icons and the time
     * range. Only with url true, and only with a network, does it add the proximity order back,
     * reload and close the slide.
     */
    private void limpar_filtro(boolean url) {
        // The adapter is told right away so the ListView never lays out with a stale count after
        // the rows are gone.
        listAnunciantes.clear();
        adapter.notifyDataSetChanged();
        listFiltro.clear();

        if (Utils.isNetworkAvailable(this)) {

            if (url) {
                Log.i("JSON", urlAtivo.build().toString());

                listFiltro.put("ordernar", "Proximidade");
                listFiltro.put("slug_ordernar", "proximidade");

                carregaFiltro(false, false, false, false);
                slide.close(true);
            }
        } else {
            showToast(SweetAlertDialog.ERROR_TYPE, "Sem conexão!", "Por favor, conecte a internet!");
        }

        filtro_dom.setBackgroundResource(R.drawable.rounded_blue);
        filtro_dom.setTextColor(Color.parseColor("#FFFFFF"));
        filtro_seg.setBackgroundResource(R.drawable.rounded_blue);
        filtro_seg.setTextColor(Color.parseColor("#FFFFFF"));
        filtro_ter.setBackgroundResource(R.drawable.rounded_blue);
        filtro_ter.setTextColor(Color.parseColor("#FFFFFF"));
        filtro_qua.setBackgroundResource(R.drawable.rounded_blue);
        filtro_qua.setTextColor(Color.parseColor("#FFFFFF"));
        filtro_qui.setBackgroundResource(R.drawable.rounded_blue);
        filtro_qui.setTextColor(Color.parseColor("#FFFFFF"));
        filtro_sex.setBackgroundResource(R.drawable.rounded_blue);
        filtro_sex.setTextColor(Color.parseColor("#FFFFFF"));
        filtro_sab.setBackgroundResource(R.drawable.rounded_blue);
        filtro_sab.setTextColor(Color.parseColor("#FFFFFF"));

        proximidade_icon.setImageResource(R.drawable.icon_proximidade);
        proximidade_text.setTextColor(Color.parseColor("#FFFFFF"));
        alfabetica_icon.setImageResource(R.drawable.icon_alfabetica);
        alfabetica_text.setTextColor(Color.parseColor("#FFFFFF"));
        desconto_icon.setImageResource(R.drawable.icon_desconto);
        desconto_text.setTextColor(Color.parseColor("#FFFFFF"));

        findViewById(R.id.proximidade_icon).performClick();

        horario.setRangePinsByValue(0, 23);
    }

    /**
     * Both request-1 screens return with RESULT_OK and one of two extras, checked in order with
     * "categoria" first. Either one replaces the whole filter set, order included, so the reload
     * uses the server's own default order.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("categoria")) {
                listFiltro.clear();
                listFiltro.put("categoria", data.getStringExtra("categoria"));
                listFiltro.put("slug_categoria", data.getStringExtra("slug"));

                carregaFiltro(false, false, false, false);
                slide.close(true);

                menu.setBackgroundColor(Color.TRANSPARENT);
                filtro.setBackgroundColor(Color.TRANSPARENT);
            } else if (data.hasExtra("cidade")) {
                listFiltro.clear();
                // The city name is shown in the menu header and used as the filter label.
                // "cidade_id" becomes slug_cidade, but nothing is written to UserPrefs here.
                listFiltro.put("cidade", data.getStringExtra("cidade"));
                listFiltro.put("slug_cidade", data.getStringExtra("cidade_id"));

                cidade.setText(data.getStringExtra("cidade"));
                carregaFiltro(false, false, false, false);
                slide.close(true);

                menu.setBackgroundColor(Color.TRANSPARENT);
                filtro.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each chip works as a toggle keyed on its label key. Off removes both keys and shows blue
     * with white text. On adds the label and its lowercase slug and shows yellow with red text.
     * The chips share no state beyond listFiltro.
     */
    View.OnClickListener filtro_semana = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.filtro_dom:
                    if (listFiltro.containsKey("dom")) {
                        listFiltro.remove("dom");
                        listFiltro.remove("slug_dom");

                        filtro_dom.setBackgroundResource(R.drawable.rounded_blue);
                        filtro_dom.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        listFiltro.put("dom", "Dom");
                        listFiltro.put("slug_dom", "dom");

                        filtro_dom.setBackgroundResource(R.drawable.rounded_yellow);
                        filtro_dom.setTextColor(Color.parseColor("#EA2D36"));
                    }
                    break;
                case R.id.filtro_seg:
                    if (listFiltro.containsKey("seg")) {
                        listFiltro.remove("seg");
                        listFiltro.remove("slug_seg");

                        filtro_seg.setBackgroundResource(R.drawable.rounded_blue);
                        filtro_seg.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        listFiltro.put("seg", "Seg");
                        listFiltro.put("slug_seg", "seg");

                        filtro_seg.setBackgroundResource(R.drawable.rounded_yellow);
                        filtro_seg.setTextColor(Color.parseColor("#EA2D36"));
                    }
                    break;
                case R.id.filtro_ter:
                    if (listFiltro.containsKey("ter")) {
                        listFiltro.remove("ter");
                        listFiltro.remove("slug_ter");

                        filtro_ter.setBackgroundResource(R.drawable.rounded_blue);
                        filtro_ter.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        listFiltro.put("ter", "Ter");
                        listFiltro.put("slug_ter", "ter");

                        filtro_ter.setBackgroundResource(R.drawable.rounded_yellow);
                        filtro_ter.setTextColor(Color.parseColor("#EA2D36"));
                    }
                    break;
                case R.id.filtro_qua:
                    if (listFiltro.containsKey("qua")) {
                        listFiltro.remove("qua");
                        listFiltro.remove("slug_qua");

                        filtro_qua.setBackgroundResource(R.drawable.rounded_blue);
                        filtro_qua.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        listFiltro.put("qua", "Qua");
                        listFiltro.put("slug_qua", "qua");

                        filtro_qua.setBackgroundResource(R.drawable.rounded_yellow);
                        filtro_qua.setTextColor(Color.parseColor("#EA2D36"));
                    }
                    break;
                case R.id.filtro_qui:
                    if (listFiltro.containsKey("qui")) {
                        listFiltro.remove("qui");
                        listFiltro.remove("slug_qui");

                        filtro_qui.setBackgroundResource(R.drawable.rounded_blue);
                        filtro_qui.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        listFiltro.put("qui", "Qui");
                        listFiltro.put("slug_qui", "qui");

                        filtro_qui.setBackgroundResource(R.drawable.rounded_yellow);
                        filtro_qui.setTextColor(Color.parseColor("#EA2D36"));
                    }
                    break;
                case R.id.filtro_sex:
                    if (listFiltro.containsKey("sex")) {
                        listFiltro.remove("sex");
                        listFiltro.remove("slug_sex");

                        filtro_sex.setBackgroundResource(R.drawable.rounded_blue);
                        filtro_sex.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        listFiltro.put("sex", "Sex");
                        listFiltro.put("slug_sex", "sex");

                        filtro_sex.setBackgroundResource(R.drawable.rounded_yellow);
                        filtro_sex.setTextColor(Color.parseColor("#EA2D36"));
                    }
                    break;
                case R.id.filtro_sab:
                    if (listFiltro.containsKey("sab")) {
                        listFiltro.remove("sab");
                        listFiltro.remove("slug_sab");

                        filtro_sab.setBackgroundResource(R.drawable.rounded_blue);
                        filtro_sab.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        listFiltro.put("sab", "Sab");
                        listFiltro.put("slug_sab", "sab");

                        filtro_sab.setBackgroundResource(R.drawable.rounded_yellow);
                        filtro_sab.setTextColor(Color.parseColor("#EA2D36"));
                    }
                    break;
            }
        }
    };

    /**
     * count adds the stored user id so the reply can carry the user record. The other three flags
     * ask for the city, category and subcategory lists. Only the first load in onCreate passes
     * true, because the spinners are filled from one reply and never again.
     */
    private void carregaFiltro(boolean count, boolean cidadecount, boolean catcount, boolean subcatcount) {
        // The old rows are dropped right away, and the ListView is told at once, so a layout
        // before the response (or after a failed one) finds the counts in step.
        listAnunciantes.clear();
        adapter.notifyDataSetChanged();
        // A short page removed the footer; a new list pages again, and onScroll counts it.
        if (lista.getFooterViewsCount() == 0)
            lista.addFooterView(footerView, null, false);

        // clearQuery drops every parameter from earlier searches and pages, so the new query
        // starts at page 0 with only the current filters.
        urlAtivo.clearQuery();
        urlAtivo.appendQueryParameter("action", "empresas");
        urlAtivo.appendQueryParameter("page", "0");
        try {
            urlAtivo.appendQueryParameter("lat", gps.getLatitude() + "");
            urlAtivo.appendQueryParameter("lng", gps.getLongitude() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cidadecount == true)
            urlAtivo.appendQueryParameter("cidades", "true");
        if (catcount == true)
            urlAtivo.appendQueryParameter("categorias", "true");
        if (subcatcount == true)
            urlAtivo.appendQueryParameter("subcategorias", "true");
        // The stored city slug is always added, whatever the filters hold. A city chosen in a
        // spinner or in MudarLocal adds its own slug_cidade through listFiltro.
        if (UserPrefs.has(getApplicationContext(), "usuario_cidade_id")) {
            urlAtivo.appendQueryParameter("slug_cidade", UserPrefs.get(getApplicationContext(), "usuario_cidade_id"));
        }

        if (count == true) {
            if (UserPrefs.has(getApplicationContext(), "usuario_id")) {
                urlAtivo.appendQueryParameter("user", UserPrefs.get(getApplicationContext(), "usuario_id"));
            }
        }

        ArrayList<String> filtrosTxt = new ArrayList<String>();

        // "slug_" keys go to the query, the rest are shown as filter labels
        for (String key : listFiltro.keySet()) {
            if (key.startsWith("slug_")) {
                urlAtivo.appendQueryParameter(key, listFiltro.get(key));
            } else {
                filtrosTxt.add(listFiltro.get(key));
            }
        }

        int filtros = filtrosTxt.size();
        if (filtros == 0) filtros = 1;

        total_filtros.setText(filtros + " FILTRO(S):");

        String joined = TextUtils.join(", ", filtrosTxt);
        filtros_text.setText(joined.trim().length() == 0 ? "Todos" : joined);

        Log.i("JSON", urlAtivo.build().toString());
        // Each call starts a new task. Rows are not tied to a request, so replies that overlap
        // each add their rows to the list that was just cleared.
        new carregaLista().execute(urlAtivo.build().toString());
    }

    /**
     * catslug "false" is the marker for no category chosen. It shows the two placeholder rows. Any
     * other slug shows "Todas as subcategorias" and then every subcategory whose "categoria" equals
     * the slug. listSubCategoriasByCat is rebuilt to hold just the subcategories shown.
     */
    private void changeSubCategorias(final String catslug) {
        List<String> list = new ArrayList<String>();
        listSubCategoriasByCat.clear();
        if (catslug.equals("false")) {
            list.add("Subcategoria:");
            list.add("Selecione a categoria");
        } else {
            list.add("Todas as subcategorias");
        }
        // Runs for both branches, so in the "false" case any subcategory whose "categoria" is
        // literally "false" would also be listed after the placeholders.
        for (HashMap<String, String> sub : listSubCategorias) {
            if (sub.get("categoria").equals(catslug)) {
                listSubCategoriasByCat.add(sub);
                list.add(sub.get("nome"));
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        subcategorias.setAdapter(dataAdapter);
        // A new listener is installed on every call so that it captures this call's catslug, and
        // position idx maps to listSubCategoriasByCat index idx - 1.
        subcategorias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) {
                // Both rows shown for "false" are placeholders and mean no subcategory.
                if (idx != 0 && !catslug.equals("false")) {
                    listFiltro.put("subcategoria", listSubCategoriasByCat.get(idx - 1).get("nome"));
                    listFiltro.put("slug_subcategoria", listSubCategoriasByCat.get(idx - 1).get("id"));
                } else {
                    listFiltro.remove("subcategoria");
                    listFiltro.remove("slug_subcategoria");
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Fetches one page for the URL it is given and applies the reply. It never clears
     * listAnunciantes, so carregaFiltro clears it before a new search, while onScroll relies on
     * the rows adding up.
     */
    class carregaLista extends AsyncTask<String, Void, String> {
        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the request starts, so onScroll, which fires often while the list moves,
            // cannot queue a second request for the same page.
            flag_loading = true;

            dialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            dialog.setTitleText("Carregando");
            // The progress dialog cannot be dismissed by the user, which keeps the filter and menu
            // controls blocked until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread. The string it returns is parsed as XML in onPostExecute.
            return Utils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // Cleared before parsing. The short-page branch below may set it again to stop paging.
            flag_loading = false;

            if (result != null && result.length() != 0) {
                try {
                    XMLParser xml = new XMLParser();
                    Document doc = xml.getDomElement(result);

                    // An "error" element stops the handling of this reply: its message is shown
                    // and no spinner, user field or row is changed.
                    NodeList error = doc.getElementsByTagName("error");
                    if (error.getLength() > 0) {
                        Element e = (Element) error.item(0);
                        showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", xml.getValue(e, "message"));
                    } else {
                        // Present only when the request carried the user parameter. Its fields
                        // overwrite the stored ones, so the menu shows the new values the next
                        // time it is built.
                        NodeList usuario = doc.getElementsByTagName("usuario");
                        if (usuario.getLength() > 0) {
                            Element e = (Element) usuario.item(0);

                            UserPrefs.save(getApplicationContext(), "usuario_nome", xml.getValue(e, "nome"));
                            UserPrefs.save(getApplicationContext(), "usuario_email", xml.getValue(e, "email"));
                            UserPrefs.save(getApplicationContext(), "usuario_telefone", xml.getValue(e, "telefone"));
                            UserPrefs.save(getApplicationContext(), "usuario_ativo", xml.getValue(e, "ativo"));
                            UserPrefs.save(getApplicationContext(), "usuario_data", xml.getValue(e, "data"));
                            UserPrefs.save(getApplicationContext(), "usuario_validade", xml.getValue(e, "validade"));

                            // Exactly one box is hidden: with "usuario_ativo" equal to "1" the
                            // club box goes, with any other value the loyalty card box goes.
                            if (!UserPrefs.get(getApplicationContext(), "usuario_ativo").equals("1"))
                                findViewById(R.id.box_cartaofidelidade).setVisibility(View.GONE);

                            if (UserPrefs.get(getApplicationContext(), "usuario_ativo").equals("1"))
                                findViewById(R.id.box_clube).setVisibility(View.GONE);
                        }

                        // The spinners are filled only while their lists are empty, so replies to
                        // later requests, which do not ask for these lists, leave them alone.
                        if (listCidades.size() == 0) {
                            List<String> list = new ArrayList<String>();
                            NodeList cidadeset = doc.getElementsByTagName("cidades");
                            if (cidadeset.getLength() > 0) {
                                list.add("Cidade:");
                                for (int idx = 0; idx < cidadeset.getLength(); idx++) {
                                    Element e = (Element) cidadeset.item(idx);

                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("id", xml.getValue(e, "id"));
                                    item.put("nome", xml.getValue(e, "nome"));

                                    list.add(item.get("nome").toString());
                                    listCidades.add(item);
                                }

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_item_black, list);
                                dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                cidades.setAdapter(dataAdapter);
                                // Selecting a city only edits listFiltro. The list is reloaded
                                // when filtro_filtrar is pressed. Position 0, the header, removes
                                // the city keys.
                                cidades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) {
                                        if (idx != 0) {
                                            listFiltro.put("cidade", listCidades.get(idx - 1).get("nome"));
                                            listFiltro.put("slug_cidade", listCidades.get(idx - 1).get("id"));
                                        } else {
                                            listFiltro.remove("cidade");
                                            listFiltro.remove("slug_cidade");
                                        }
                                    }

                                    public void onNothingSelected(AdapterView<?> arg0) {
                                    }
                                });
                            }
                        }
                        if (listCategorias.size() == 0) {
                            List<String> list = new ArrayList<String>();
                            NodeList qtCategorias = doc.getElementsByTagName("categorias");
                            if (qtCategorias.getLength() > 0) {
                                list.add("Categoria:");
                                for (int idx = 0; idx < qtCategorias.getLength(); idx++) {
                                    Element e = (Element) qtCategorias.item(idx);

                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("slug", xml.getValue(e, "slug"));
                                    item.put("nome", xml.getValue(e, "categoria"));

                                    list.add(item.get("nome").toString());
                                    listCategorias.add(item);
                                }

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_item_black, list);
                                dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                categorias.setAdapter(dataAdapter);
                                categorias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) {
                                        if (idx != 0) {
                                            listFiltro.put("categoria", listCategorias.get(idx - 1).get("nome"));
                                            listFiltro.put("slug_categoria", listCategorias.get(idx - 1).get("slug"));

                                            // Choosing a category rebuilds the subcategory spinner
                                            // from listSubCategorias, showing only the
                                            // subcategories of this slug.
                                            changeSubCategorias(listCategorias.get(idx - 1).get("slug"));
                                        } else {
                                            listFiltro.remove("categoria");
                                            listFiltro.remove("slug_categoria");

                                            changeSubCategorias("false");
                                        }
                                    }

                                    public void onNothingSelected(AdapterView<?> arg0) {
                                    }
                                });
                            }
                        }
                        if (listSubCategorias.size() == 0) {
                            List<String> list = new ArrayList<String>();
                            NodeList qtSubCategorias = doc.getElementsByTagName("subcategorias");
                            if (qtSubCategorias.getLength() > 0) {
                                // The subcategory spinner starts with just the two placeholder
                                // rows. Names appear only after a category is chosen and
                                // changeSubCategorias rebuilds it.
                                list.add("Subcategoria:");
                                list.add("Selecione a categoria");
                                for (int idx = 0; idx < qtSubCategorias.getLength(); idx++) {
                                    Element e = (Element) qtSubCategorias.item(idx);

                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("id", xml.getValue(e, "id"));
                                    item.put("nome", xml.getValue(e, "nome"));
                                    item.put("categoria", xml.getValue(e, "categoria"));

                                    listSubCategorias.add(item);
                                }

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_item_black, list);
                                dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                subcategorias.setAdapter(dataAdapter);
                            }
                        }

                        // Each "empresas" element is one row, and its count decides below whether
                        // paging continues.
                        NodeList empresas = doc.getElementsByTagName("empresas");
                        // fewer than a full page: stop paging
                        if (empresas.getLength() < 20) {
                            // Setting flag_loading here, after onPostExecute has just cleared it,
                            // keeps the scroll listener from paging again. Only the next request
                            // that returns at least 20 empresas turns paging back on, and
                            // carregaFiltro puts the footer back for it.
                            flag_loading = true;

                            lista.removeFooterView(footerView);
                        }

                        for (int idx = 0; idx < empresas.getLength(); idx++) {
                            Element e = (Element) empresas.item(idx);

                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("id", xml.getValue(e, "id"));
                            map.put("cidade", xml.getValue(e, "cidade"));
                            map.put("cidade_nome", xml.getValue(e, "cidade_nome"));
                            map.put("estado", xml.getValue(e, "estado"));
                            map.put("categoria", xml.getValue(e, "categoria"));
                            map.put("slug", xml.getValue(e, "slug"));
                            map.put("categoria_slug", xml.getValue(e, "categoria_slug"));
                            map.put("tipo", xml.getValue(e, "tipo"));
                            map.put("nome", xml.getValue(e, "nome"));
                            map.put("endereco", xml.getValue(e, "endereco"));
                            map.put("telefone", xml.getValue(e, "telefone"));
                            map.put("telefone2", xml.getValue(e, "telefone2"));
                            map.put("telefone3", xml.getValue(e, "telefone3"));
                            map.put("email", xml.getValue(e, "email"));
                            map.put("site", xml.getValue(e, "site"));
                            map.put("horario", xml.getValue(e, "horario"));
                            map.put("detalhes", xml.getValue(e, "detalhes"));
                            // The reply's "descontogeralN" and "vantagensN" elements, for N from 1
                            // to 7 with plain names for 1, are stored as desconto1..7 and
                            // vantagens1..7 under the keys the row map uses.
                            map.put("desconto1", xml.getValue(e, "descontogeral"));
                            map.put("vantagens1", xml.getValue(e, "vantagens"));
                            map.put("desconto2", xml.getValue(e, "descontogeral2"));
                            map.put("vantagens2", xml.getValue(e, "vantagens2"));
                            map.put("desconto3", xml.getValue(e, "descontogeral3"));
                            map.put("vantagens3", xml.getValue(e, "vantagens3"));
                            map.put("desconto4", xml.getValue(e, "descontogeral4"));
                            map.put("vantagens4", xml.getValue(e, "vantagens4"));
                            map.put("desconto5", xml.getValue(e, "descontogeral5"));
                            map.put("vantagens5", xml.getValue(e, "vantagens5"));
                            map.put("desconto6", xml.getValue(e, "descontogeral6"));
                            map.put("vantagens6", xml.getValue(e, "vantagens6"));
                            map.put("desconto7", xml.getValue(e, "descontogeral7"));
                            map.put("vantagens7", xml.getValue(e, "vantagens7"));
                            map.put("obs_promocao", xml.getValue(e, "obs_promocao"));
                            map.put("facebook", xml.getValue(e, "facebook"));
                            map.put("pinterest", xml.getValue(e, "pinterest"));
                            map.put("instagram", xml.getValue(e, "instagram"));
                            map.put("twitter", xml.getValue(e, "twitter"));
                            map.put("google", xml.getValue(e, "google"));
                            map.put("latitude", xml.getValue(e, "latitude"));
                            map.put("longitude", xml.getValue(e, "longitude"));
                            map.put("distancia", xml.getValue(e, "distancia"));
                            map.put("status", xml.getValue(e, "status"));
                            map.put("dias", xml.getValue(e, "dias"));
                            ArrayList<String> fotos = new ArrayList<String>();
                            // An empresa without a "fotos" element makes elefotos null, and the
                            // NullPointerException goes to the catch below. Rows added before it
                            // stay in listAnunciantes, but notifyDataSetChanged is not reached for
                            // them.
                            Element elefotos = (Element) e.getElementsByTagName("fotos").item(0);
                            NodeList photos = elefotos.getElementsByTagName("foto");
                            for (int idx2 = 0; idx2 < photos.getLength(); idx2++) {
                                fotos.add(xml.getElementValue(photos.item(idx2)));
                            }
                            map.put("fotos", fotos);

                            listAnunciantes.add(map);
                        }

                        // One notification after the loop, so the ListView recounts once per reply
                        // instead of once per row.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    // Any exception while parsing or reading the reply is logged and reported as
                    // no results. Spinners and stored user fields already changed by this reply
                    // stay changed.
                    ex.printStackTrace();
                    showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
                }
            } else {
                showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Nenhum resultado encontrado!");
            }
        }
    }

    /**
     * Downloads the large Facebook profile picture for the stored id and shows it in the menu
     * header if it could be decoded.
     */
    class loadProfilePicture extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap img = null;
            String id_facebook = params[0];
            try {
                URL img_url = new URL("https://graph.facebook.com/" + id_facebook + "/picture?type=large");
                InputStream input = img_url.openConnection().getInputStream();
                // decodeStream returns null for data it cannot decode, and an IOException also
                // leaves img null, so onPostExecute gets null in both cases.
                img = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return img;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // With null the layout's default image stays and no error is shown.
            if (result != null)
                foto.setImageBitmap(result);
        }
    }

    /**
     * Sends the newsletter signup and shows the server's error or success message. If the body
     * holds neither element, item(0) is null and the failure is reported as an empty reply is.
     */
    class newsletter extends AsyncTask<String, Void, String> {
        SweetAlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#ff4e5a"));
            dialog.setTitleText("Aguarde");
            dialog.setContentText("Enviando dados.");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread. The reply is parsed as XML in onPostExecute, as in
            // carregaLista.
            return Utils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if (result != null && result.length() != 0) {
                try {
                    XMLParser xml = new XMLParser();
                    Document doc = xml.getDomElement(result);

                    NodeList error = doc.getElementsByTagName("error");
                    // An "error" element takes precedence. Its message is shown as an error, and
                    // only without one is the "success" message read.
                    if (error.getLength() > 0) {
                        Element e = (Element) error.item(0);
                        showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", xml.getValue(e, "message"));
                    } else {
                        NodeList sucess = doc.getElementsByTagName("success");
                        Element e = (Element) sucess.item(0);
                        showToast(SweetAlertDialog.SUCCESS_TYPE, "Atenção!", xml.getValue(e, "message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Erro ao verificar informações, tente novamente mais tarde!");
                }
            } else {
                showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!", "Erro ao verificar informações, tente novamente mais tarde!");
            }
        }
    }

    /**
     * Logs out of the Facebook SDK and removes every stored user key this activity reads, plus
     * "usuario_cpf" and "objectId". It does not clear the screen, so callers move on to another
     * screen.
     */
    public void callFacebookLogout() {
        LoginManager.getInstance().logOut();

        UserPrefs.remove(getApplicationContext(), "usuario_id");
        UserPrefs.remove(getApplicationContext(), "usuario_facebook");
        UserPrefs.remove(getApplicationContext(), "usuario_nome");
        UserPrefs.remove(getApplicationContext(), "usuario_email");
        UserPrefs.remove(getApplicationContext(), "usuario_telefone");
        UserPrefs.remove(getApplicationContext(), "usuario_ativo");
        UserPrefs.remove(getApplicationContext(), "usuario_cpf");
        UserPrefs.remove(getApplicationContext(), "usuario_cidade");
        UserPrefs.remove(getApplicationContext(), "usuario_cidade_id");
        UserPrefs.remove(getApplicationContext(), "usuario_data");
        UserPrefs.remove(getApplicationContext(), "usuario_validade");
        UserPrefs.remove(getApplicationContext(), "objectId");
    }

    /**
     * Shows a SweetAlertDialog on this activity at once, not an Android Toast. type is one of the
     * dialog's constants, such as ERROR_TYPE or SUCCESS_TYPE, and selects its icon.
     */
    public void showToast(int type, String title, String msg) {
        new SweetAlertDialog(this, type)
                .setTitleText(title)
                .setContentText(msg)
                .show();
    }
}
