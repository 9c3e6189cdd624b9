/*
 * Shows the detail screen for one advertiser, whose data arrives as a serialized map under the
 * intent extra "empresa". onCreate binds the views, fills them from that map, hides each box whose
 * value is empty, builds a photo slideshow and wires click handlers that hand off to the dialer,
 * mail and share choosers, the browser and other activities. The map stays in a field so the click
 * handlers, onMapReady and abrirRota can read it later. Whether the UserPrefs key "usuario_id" is
 * present decides whether the card button or the login and signup buttons are shown.
 */
package br.com.obvevio;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import br.com.obvevio.utils.ImageLoader;
import br.com.obvevio.utils.UserPrefs;
import br.com.obvevio.utils.Utils;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnMapReadyCallback so the activity itself can be passed to getMapAsync and receive
 * the map in onMapReady.
 */
public class DetalhesAnunciante extends FragmentActivity implements OnMapReadyCallback {
    ImageLoader imageLoader;
    /**
     * Replaced in onCreate by the intent extra. Every key read with get(...).toString() must be
     * present and non-null, or a NullPointerException is thrown.
     */
    HashMap<String,Object> empresa = new HashMap<>();
    /**
     * Replaced in onCreate by the "fotos" list from the map. Each entry is a path appended to
     * Utils.URL_UPLOADS to form the image address.
     */
    ArrayList<String> fotos = new ArrayList<>();
    /**
     * Holds only the non-empty numbers, in the order telefone, telefone2, telefone3. The joined
     * display text, the dialog adapter and the dial handler all read this one list.
     */
    ArrayList<String> telefones = new ArrayList<>();
    ViewFlipper fotosView;
    TextView nome,nome_top,horario,distancia,categoria,telefone,endereco2,email,site,vantagens1,vantagens2,vantagens3,vantagens4,vantagens5,vantagens6,vantagens7
            ,desconto1,desconto2,desconto3,desconto4,desconto5,desconto6,desconto7,obs_promocao,detalhes;
    LinearLayout telefone_box,email_box,site_box,promocoes,promo1,promo2,promo3,promo4,promo5,promo6,promo7,horarios_funcionamento;
    RelativeLayout top_nome;
    ImageView google,facebook,pinterest,instagram,twitter;
    /**
     * Built in onCreate from the latitude and longitude strings. Read by onMapReady for the marker
     * and camera, and by abrirRota for the route extras.
     */
    LatLng position;
    ScrollView scrollView;
    /**
     * The launching intent. The local variable of the same name in abrirRota shadows it.
     */
    Intent it;

    private GoogleMap mMap;
    /**
     * Holds the phone dialog so its item handler can dismiss it. A new dialog is created and
     * stored on every tap of the phone box.
     */
    private AlertDialog alerta;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detalhes_anunciante);
        it = getIntent();
        imageLoader = new ImageLoader(getApplicationContext());

        // Unchecked cast of the serialized extra. If the extra is absent, empresa becomes null and
        // the first get below throws.
        empresa = (HashMap<String, Object>) it.getSerializableExtra("empresa");

        fotosView = (ViewFlipper) findViewById(R.id.viewFlipper);
        nome = (TextView) findViewById(R.id.nome);
        nome_top = (TextView) findViewById(R.id.nome_top);
        horario = (TextView) findViewById(R.id.horario);
        distancia = (TextView) findViewById(R.id.distancia);
        categoria = (TextView) findViewById(R.id.categoria);
        desconto1 = findViewById(R.id.desconto1);
        vantagens1 = findViewById(R.id.vantagens1);
        desconto2 = findViewById(R.id.desconto2);
        vantagens2 = findViewById(R.id.vantagens2);
        desconto3 = findViewById(R.id.desconto3);
        vantagens3 = findViewById(R.id.vantagens3);
        desconto4 = findViewById(R.id.desconto4);
        vantagens4 = findViewById(R.id.vantagens4);
        desconto5 = findViewById(R.id.desconto5);
        vantagens5 = findViewById(R.id.vantagens5);
        desconto6 = findViewById(R.id.desconto6);
        vantagens6 = findViewById(R.id.vantagens6);
        desconto7 = findViewById(R.id.desconto7);
        vantagens7 = findViewById(R.id.vantagens7);
        obs_promocao = findViewById(R.id.obs_vantagens);
        detalhes = (TextView) findViewById(R.id.descricao);
        endereco2 = (TextView) findViewById(R.id.endereco2);
        telefone = (TextView) findViewById(R.id.telefone);
        email = (TextView) findViewById(R.id.email);
        site = (TextView) findViewById(R.id.site);
        promocoes = (LinearLayout) findViewById(R.id.promocoes);
        promo1 = findViewById(R.id.promo1);
        promo2 = findViewById(R.id.promo2);
        promo3 = findViewById(R.id.promo3);
        promo4 = findViewById(R.id.promo4);
        promo5 = findViewById(R.id.promo5);
        promo6 = findViewById(R.id.promo6);
        promo7 = findViewById(R.id.promo7);
        horarios_funcionamento = findViewById(R.id.horarios_funcionamento);
        telefone_box = (LinearLayout) findViewById(R.id.telefone_box);
        email_box = (LinearLayout) findViewById(R.id.email_box);
        site_box = (LinearLayout) findViewById(R.id.site_box);
        top_nome = (RelativeLayout) findViewById(R.id.top_nome);
        google = (ImageView) findViewById(R.id.google);
        facebook = (ImageView) findViewById(R.id.facebook);
        pinterest = (ImageView) findViewById(R.id.pinterest);
        instagram = (ImageView) findViewById(R.id.instagram);
        twitter = (ImageView) findViewById(R.id.twitter);

        nome.setText(empresa.get("nome").toString());
        nome_top.setText(empresa.get("nome").toString());
        // The address is joined as "endereco, cidade_nome-estado". For example "Rua 1", "Centro"
        // and "SP" gives "Rua 1, Centro-SP".
        endereco2.setText(empresa.get("endereco").toString()+", "+empresa.get("cidade_nome").toString()+"-"+empresa.get("estado").toString());
        categoria.setText(empresa.get("tipo").toString());
        // The distance string is shown exactly as stored, after a fixed prefix, with no unit
        // conversion or formatting.
        distancia.setText("Você está a "+empresa.get("distancia").toString());
        desconto1.setText(empresa.get("desconto1").toString());
        vantagens1.setText(empresa.get("vantagens1").toString());
        desconto2.setText(empresa.get("desconto2").toString());
        vantagens2.setText(empresa.get("vantagens2").toString());
        desconto3.setText(empresa.get("desconto3").toString());
        vantagens3.setText(empresa.get("vantagens3").toString());
        desconto4.setText(empresa.get("desconto4").toString());
        vantagens4.setText(empresa.get("vantagens4").toString());
        desconto5.setText(empresa.get("desconto5").toString());
        vantagens5.setText(empresa.get("vantagens5").toString());
        desconto6.setText(empresa.get("desconto6").toString());
        vantagens6.setText(empresa.get("vantagens6").toString());
        desconto7.setText(empresa.get("desconto7").toString());
        vantagens7.setText(empresa.get("vantagens7").toString());
        obs_promocao.setText(empresa.get("obs_promocao").toString());
        horario.setText(empresa.get("horario").toString());
        detalhes.setText(empresa.get("detalhes").toString());

        // equals("") compares the raw map value. Only an exact empty String counts as missing, so
        // a value of " " is still added as a number.
        if(!empresa.get("telefone").equals(""))
            telefones.add(empresa.get("telefone").toString());

        if(!empresa.get("telefone2").equals(""))
            telefones.add(empresa.get("telefone2").toString());

        if(!empresa.get("telefone3").equals(""))
            telefones.add(empresa.get("telefone3").toString());

        // With no numbers the whole box is hidden and no click listener is set.
        if(telefones.size() == 0)
            telefone_box.setVisibility(View.GONE);
        else{
            // Two numbers such as "1111" and "2222" are shown as "1111 / 2222".
            telefone.setText(TextUtils.join (" / ", telefones));
            // The adapter shows the same list the click handler indexes, so the position always
            // maps to the number that was tapped.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DetalhesAnunciante.this, android.R.layout.select_dialog_item, telefones);

            telefone_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetalhesAnunciante.this);
                    // Row 0 is preselected. Tapping any row, the preselected one included, calls
                    // onClick with that row's index as which.
                    builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call, so no call permission is needed.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefones.get(which)));
                            startActivity(callIntent);
                            // Dismissed after the dialer starts, so the choice dialog is not still
                            // open when the user returns.
                            alerta.dismiss();
                        }
                    });
                    alerta = builder.create();
                    alerta.show();
                }
            });
        }

        if(empresa.get("email").equals(""))
            email_box.setVisibility(View.GONE);
        else{
            email.setText(empresa.get("email").toString());

            email_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle mail.
                    // EXTRA_EMAIL takes a String array of recipients.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{empresa.get("email").toString()});
                    try {
                        // If no app can handle the intent, the catch shows a toast instead of
                        // letting the exception end the activity.
                        startActivity(Intent.createChooser(emailIntent, "Selecione um aplicativo"));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(),"Não há nenhum cliente de e-mail instalado.",Toast.LENGTH_LONG).show();
                    }
                }
        });
        }

        if(empresa.get("site").equals(""))
            site_box.setVisibility(View.GONE);
        else{
            site.setText(empresa.get("site").toString());

            site_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+empresa.get("site").toString())));
                }
            });
        }
        // With autoStart on, the flipper shows the next photo every 5000 ms (5 s), sliding in from
        // the right and out to the left.
        fotosView.setAutoStart(true);
        fotosView.setFlipInterval(5000);
        fotosView.setInAnimation(this, R.anim.slide_in_from_right);
        fotosView.setOutAnimation(this, R.anim.slide_out_to_left);

        fotos = (ArrayList<String>) empresa.get("fotos");

        // Each photo gets its own ImageView, added as one flipper child. Glide loads the image
        // asynchronously and ties the request to this activity's lifecycle through with(this).
        for(int i = 0; i < fotos.size(); i++){
            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this)
                    .load(Utils.URL_UPLOADS + fotos.get(i))
                    .into(imageView);

            fotosView.addView(imageView);
        }

        // These tests use toString().isEmpty(), while the contact boxes use equals(""). For String
        // values both hide a row only when it is exactly empty.
        if(empresa.get("desconto1").toString().isEmpty())
            promo1.setVisibility(View.GONE);
        if(empresa.get("desconto2").toString().isEmpty())
            promo2.setVisibility(View.GONE);
        if(empresa.get("desconto3").toString().isEmpty())
            promo3.setVisibility(View.GONE);
        if(empresa.get("desconto4").toString().isEmpty())
            promo4.setVisibility(View.GONE);
        if(empresa.get("desconto5").toString().isEmpty())
            promo5.setVisibility(View.GONE);
        if(empresa.get("desconto6").toString().isEmpty())
            promo6.setVisibility(View.GONE);
        if(empresa.get("desconto7").toString().isEmpty())
            promo7.setVisibility(View.GONE);
        if(empresa.get("obs_promocao").toString().isEmpty())
            obs_promocao.setVisibility(View.GONE);

        // The promotions section and the obs_promo line are hidden only when all seven rows and
        // the note are already GONE. One visible row keeps the whole section.
        if(promo1.getVisibility() == View.GONE &&
                promo2.getVisibility() == View.GONE &&
                promo3.getVisibility() == View.GONE &&
                promo4.getVisibility() == View.GONE &&
                promo5.getVisibility() == View.GONE &&
                promo6.getVisibility() == View.GONE &&
                promo7.getVisibility() == View.GONE &&
                obs_promocao.getVisibility() == View.GONE){
            promocoes.setVisibility(View.GONE);
            findViewById(R.id.obs_promo).setVisibility(View.GONE);
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later through onMapReady, which reads position and the name.
        mapFragment.getMapAsync(this);

        // Double.parseDouble throws NumberFormatException if either value is not numeric,
        // including an empty string.
        position = new LatLng(Double.parseDouble(empresa.get("latitude").toString()), Double.parseDouble(empresa.get("longitude").toString()));

        // For a logged-in user the obs_promo text is replaced. The text is set even if that view
        // was hidden above.
        if(UserPrefs.has(getApplicationContext(),"usuario_id")){
            TextView textView = findViewById(R.id.obs_promo);
            textView.setText("Apresente seu cartão na hora de comprar!");
        }

        // Only the presence of "usuario_id" is checked, not its value. Logged-in users see the
        // card button, everyone else sees signup and login.
        if(UserPrefs.has(getApplicationContext(),"usuario_id")) {
            findViewById(R.id.open_detail_card).setVisibility(View.VISIBLE);
            findViewById(R.id.open_cad_cliente).setVisibility(View.GONE);
            findViewById(R.id.open_cliente_login).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.open_detail_card).setVisibility(View.GONE);
            findViewById(R.id.open_cad_cliente).setVisibility(View.VISIBLE);
            findViewById(R.id.open_cliente_login).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.open_cliente_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),Login.class));
            }
        });

        findViewById(R.id.open_detail_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),CartaoVirtual.class));
            }
        });

        findViewById(R.id.open_cad_cliente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),Cadastro.class));
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note line is omitted when obs_promocao is blank after trim. A note of "   "
                // is therefore visible on screen (the isEmpty check fails) but left out of the
                // shared text. The name also goes into EXTRA_SUBJECT.
                String compartilhar_mensagem = empresa.get("nome").toString()+
                        "\n"+empresa.get("categoria").toString()+
                        (empresa.get("obs_promocao").toString().trim().length() == 0 ? "" : "\n"+empresa.get("obs_promocao").toString())+
                        "\nHorário de Funcionamento: "+empresa.get("horario").toString()+"\n"+
                        "\nhttp://www.anunciantes.example/"+empresa.get("categoria_slug").toString()+"/"+empresa.get("slug").toString();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, empresa.get("nome").toString());
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, compartilhar_mensagem);
                startActivity(Intent.createChooser(sharingIntent, "Compartilhar via"));
            }
        });

        // Builds the same message and chooser as the share icon, so both views behave identically.
        findViewById(R.id.text_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String compartilhar_mensagem = empresa.get("nome").toString()+
                        "\n"+empresa.get("categoria").toString()+
                        (empresa.get("obs_promocao").toString().trim().length() == 0 ? "" : "\n"+empresa.get("obs_promocao").toString())+
                        "\nHorário de Funcionamento: "+empresa.get("horario").toString()+"\n"+
                        "\nhttp://www.anunciantes.example/"+empresa.get("categoria_slug").toString()+"/"+empresa.get("slug").toString();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, empresa.get("nome").toString());
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, compartilhar_mensagem);
                startActivity(Intent.createChooser(sharingIntent, "Compartilhar via"));
            }
        });

        findViewById(R.id.ver_horarios).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the hours panel between VISIBLE and GONE, starting from whatever
                // the layout sets.
                if(horarios_funcionamento.getVisibility() == View.VISIBLE)
                    horarios_funcionamento.setVisibility(View.GONE);
                else
                    horarios_funcionamento.setVisibility(View.VISIBLE);
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollView2);

        // Hide and Show "top_nome"
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {
                        // The compact name bar appears once the scroll passes the header's full
                        // height. With a 300 px header, scrollY 299 hides the bar and 300 shows
                        // it. The header height is read on every scroll event.
                        if(scrollView.getScrollY() >= findViewById(R.id.empresa_top).getHeight())
                            top_nome.setVisibility(View.VISIBLE);
                        else
                            top_nome.setVisibility(View.GONE);
                    }
                });
            }
        });

        findViewById(R.id.entre_clube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.anunciantes.example/entre-club"));
                startActivity(intent);
            }
        });

        categoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CategoriasAnunciantes.class);
                // The list screen receives both the category slug and its display name from this
                // advertiser's map.
                intent.putExtra("slug", empresa.get("categoria_slug").toString());
                intent.putExtra("categoria", empresa.get("categoria").toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.ver_rota).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirRota();
            }
        });

        if(empresa.get("google").equals(""))
            google.setVisibility(View.GONE);
        else{
            google.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+empresa.get("google").toString())));
                }
            });
        }

        if(empresa.get("facebook").equals(""))
            facebook.setVisibility(View.GONE);
        else{
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+empresa.get("facebook").toString())));
                }
            });
        }

        if(empresa.get("pinterest").equals(""))
            pinterest.setVisibility(View.GONE);
        else{
            pinterest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+empresa.get("pinterest").toString())));
                }
            });
        }

        if(empresa.get("twitter").equals(""))
            twitter.setVisibility(View.GONE);
        else{
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+empresa.get("twitter").toString())));
                }
            });
        }

        if(empresa.get("instagram").equals(""))
            instagram.setVisibility(View.GONE);
        else{
            instagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+empresa.get("instagram").toString())));
                }
            });
        }

        if(empresa.get("twitter").equals(""))
            twitter.setVisibility(View.GONE);
        else{
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+empresa.get("twitter").toString())));
                }
            });
        }

        // The club banner is hidden only when "usuario_ativo" exists and equals "1". Any other
        // value, or no key, leaves it shown.
        if(UserPrefs.has(getApplicationContext(), "usuario_ativo") &&
                UserPrefs.get(getApplicationContext(), "usuario_ativo").equals("1")){
            findViewById(R.id.entre_clube).setVisibility(View.GONE);
        }

        // finish closes this screen and returns to the previous activity on the back stack.
        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only the GPS provider is checked. With GPS off, the settings dialog is shown and no route
     * screen opens, even if network location is on.
     */
    private void abrirRota(){
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            Intent it = new Intent(getApplicationContext(), Rota.class);
            it.putExtra("lat",position.latitude);
            it.putExtra("lng",position.longitude);
            it.putExtra("titulo",empresa.get("nome").toString());
            // The route address uses "," with no space before the city, unlike the " , " separator
            // used for the displayed address.
            it.putExtra("endereco",empresa.get("endereco").toString()+","+empresa.get("cidade_nome").toString()+"-"+empresa.get("estado").toString());
            startActivity(it);
        }else{
            showSettingsAlert();
        }
    }

    /**
     * All gestures and the map toolbar are turned off, so the map works as a fixed preview. The
     * marker's info window is anchored at the top centre (0.5, 0), and zoom level 15 frames the
     * area around the advertiser.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.addMarker(new MarkerOptions().position(position).title(empresa.get("nome").toString()).infoWindowAnchor(0.5f,0));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }

    /**
     * The positive button only opens the location settings screen. No result is awaited, so after
     * turning GPS on the user must tap the route button again. Cancel closes the dialog and
     * changes nothing.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Atenção!").setMessage("Por favor clique em configurações e ative o GPS para utilizar esta função.");
        builder.setPositiveButton("Configurações", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
