/*
 * Subclass tests call these static steps, and most of them end with esperar so that assertions see
 * finished background work. The static block runs once per JVM; it has to run before Utils is
 * first loaded, since Utils reads the property into constants when its class is initialised. An
 * address already set in the property is left as it is.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.obvevio.utils.UserPrefs;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servidor.Servidor;

/**
 * What the tests share: the stub server (started once per test JVM on the test data, with the
 * app's server setting pointed at it) and the steps a person takes through the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Apoio {

    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * module's root.
     */
    static final File DADOS = new File("src/test/resources/dados_teste.xml");

    static {
        if (System.getProperty("obvevio.servidor") == null) {
            try {
                // iniciar is given port 0 and returns the port, which goes into the address the
                // app will use.
                System.setProperty("obvevio.servidor", "http://127.0.0.1:" + Servidor.iniciar(0, DADOS) + "/");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A person uses a touch screen: lists select nothing until touched. */
    @Before
    public void telaDeToque() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void ninguemNoFacebook() {
        // Drops any Facebook login a test left, so the next test starts signed out.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The last known position that the location providers report. */
    static void localizar(double latitude, double longitude) {
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(latitude);
        local.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider gets the fix, which GPSTracker reads when the network provider has
        // none. The tracker reads it once, in its constructor, so this must be called before
        // Splash opens.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, local);
    }

    /** Runs acao while the server is down, so that the app gets no answer. */
    static void semResposta(Runnable acao) throws Exception {
        // The server is brought up again on the same port, read back from the property that Utils
        // has already copied, and this happens even when acao throws.
        Servidor.parar();
        try {
            acao.run();
        } finally {
            Servidor.iniciar(new URL(System.getProperty("obvevio.servidor")).getPort(), DADOS);
        }
    }

    /** Runs the AsyncTasks under way and what they post to the main thread, until all is done. */
    static void esperar() {
        // Robolectric's main looper and the real AsyncTask pool run apart, so this polls: idling
        // the looper delivers posted results, and the pool is checked for running or queued tasks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 1000 rounds with 10 ms sleeps, about ten seconds plus the work itself, before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                // A second idle after the pool looks empty delivers the onPostExecute of a task
                // that has just finished; work counts as done only if that starts nothing new.
                shadowOf(Looper.getMainLooper()).idle();
                if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
                    return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("as tarefas não terminaram");
    }

    static <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        // setup takes the activity through create, start, resume and visible before background
        // work is drained.
        T activity = Robolectric.buildActivity(tela, intent).setup().get();
        esperar();
        return activity;
    }

    /** Opens the screen that the app started last, checking which one it is. */
    static <T extends Activity> T seguir(Class<T> tela) {
        return abrir(tela, proximaIntent(tela));
    }

    static Intent proximaIntent(Class<?> tela) {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // started screen; an empty queue gives null, and then getComponent throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent proximaIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void clicar(Activity activity, int id) {
        // The click's handler may start tasks, so they are drained before returning.
        activity.findViewById(id).performClick();
        esperar();
    }

    static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText on an EditText fires its TextWatchers, so a field's mask is applied as if the text
     * had been typed.
     */
    static void digitar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    static void clicarLinha(Activity activity, int linha) {
        // Calls the item click listener for the position directly, with no touch events, unlike
        // tocarLinha.
        shadowOf((AdapterView<?>) activity.findViewById(R.id.lista)).performItemClick(linha);
        esperar();
    }

    /** A finger's tap on a row on screen, which the ListView handles as a person's tap. */
    static void tocarLinha(Activity activity, int linha) {
        ListView lista = activity.findViewById(R.id.lista);
        // The index is taken relative to the first visible position, so the row has to be on
        // screen or getChildAt returns null.
        View row = lista.getChildAt(linha - lista.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long agora = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock by a second lets the ListView's posted tap handling run before
        // esperar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        esperar();
    }

    static int linhas(Activity activity) {
        // Counts the adapter's items, not the row views on screen.
        return ((AdapterView<?>) activity.findViewById(R.id.lista)).getAdapter().getCount();
    }

    static void escolher(Activity activity, int spinner, int posicao) {
        ((AdapterView<?>) activity.findViewById(spinner)).setSelection(posicao);
        esperar();
    }

    static Intent escolhido() {
        // Expects the app to wrap its intent in a chooser, and returns the intent inside it.
        Intent chooser = proximaIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String nome(Activity tela, int linha) {
        return ((Map<?, ?>) ((ListView) tela.findViewById(R.id.lista)).getItemAtPosition(linha)).get("nome").toString();
    }

    static void rolarAteOFim(Activity tela) {
        ListView lista = tela.findViewById(R.id.lista);
        // Selecting the last position scrolls the list to its end, so the rows near the end get
        // their views.
        lista.setSelection(lista.getCount() - 1);
        esperar();
    }

    static SweetAlertDialog alerta() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The home screen as Splash opens it, for Ana or for a guest who skips the login. */
    static MainActivity principal(boolean comUsuario) {
        // With Ana saved, Splash goes straight to MainActivity; otherwise it goes to Login, whose
        // pular button leads on to MainActivity.
        if (comUsuario)
            salvarAna();
        abrir(Splash.class, null);
        if (comUsuario)
            return seguir(MainActivity.class);
        clicar(seguir(Login.class), R.id.pular);
        return seguir(MainActivity.class);
    }

    static String prefs(String chave) {
        return UserPrefs.get(RuntimeEnvironment.getApplication(), chave);
    }

    /** Ana, as Login saves her after she signs in. */
    static void salvarAna() {
        // Saved under the same keys Splash and prefs read, so Splash counts Ana as a saved user
        // through usuario_id.
        String[][] ana = {{"usuario_id", "1"}, {"usuario_nome", "Ana Souza"},
                {"usuario_email", "ana@teste.example"}, {"usuario_cpf", "123.456.789-09"},
                {"usuario_telefone", "(41)99876-5432"}, {"usuario_data", "15/03/2024"}};
        for (String[] par : ana)
            UserPrefs.save(RuntimeEnvironment.getApplication(), par[0], par[1]);
    }
}
