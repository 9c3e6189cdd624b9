package br.com.obvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import servidor.Servidor;

/**
 * Starts the app on its host, not a test of a job: the web-service stub on its sample data, with
 * the app's server setting pointed at it, then the launcher Permissoes under Robolectric, following
 * the intents each screen starts to the first screen a person uses. It prints that screen and its
 * visible texts. Run: mvn -B test -Dtest=IniciarApp
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        int porta = Servidor.iniciar(0, new File("stubs/servidor/dados.xml"));
        System.setProperty("obvevio.servidor", "http://127.0.0.1:" + porta + "/");

        Activity tela = Robolectric.buildActivity(Permissoes.class).setup().get();
        // The host's part: the person grants the permissions the screen asks for.
        PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
        if (pedido != null) {
            int[] concedidas = new int[pedido.requestedPermissions.length];
            Arrays.fill(concedidas, PackageManager.PERMISSION_GRANTED);
            shadowOf(tela.getApplication()).grantPermissions(pedido.requestedPermissions);
            tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, concedidas);
        }
        Intent proxima;
        while ((proxima = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (proxima.getComponent() == null)
                continue; // the system's permission dialog, answered above
            tela = Robolectric.buildActivity(Class.forName(proxima.getComponent().getClassName())
                    .asSubclass(Activity.class), proxima).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Tela: " + tela.getClass().getSimpleName());
        imprimirTextos(tela.getWindow().getDecorView());
    }

    private static void imprimirTextos(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                imprimirTextos(((ViewGroup) view).getChildAt(i));
    }
}
