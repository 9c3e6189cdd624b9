/*
 * Follows the launch chain. Permissoes asks for three permissions and stays open until they are
 * answered; it then finishes into Splash, which finishes into Login when no user is saved. The
 * second run starts with the permissions already granted and a saved user: Permissoes finishes at
 * once, and Splash leads to MainActivity.
 */
package br.com.obvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;

public class InicioTest extends Apoio {

    @Test
    public void permissoesSplashLoginOuPrincipal() {
        Permissoes permissoes = abrir(Permissoes.class, null);
        String[] pedidas = shadowOf(permissoes).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, pedidas.length);
        assertFalse(permissoes.isFinishing());

        permissoes.onRequestPermissionsResult(0, pedidas, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(permissoes.isFinishing());
        Splash splash = seguir(Splash.class);
        assertTrue(splash.isFinishing());
        seguir(Login.class);

        // Next start: permissions granted, a saved user.
        shadowOf(permissoes.getApplication()).grantPermissions(pedidas);
        salvarAna();
        assertTrue(abrir(Permissoes.class, null).isFinishing());
        seguir(Splash.class);
        seguir(MainActivity.class);
    }
}
