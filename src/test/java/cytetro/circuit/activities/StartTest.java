/*
 * Starts MainActivity and checks its first steps: the pages the main and left views load, the
 * bridge joined as Android on the other views, the two permissions asked in order, and what
 * follows once the main page has finished loading.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startLoadsThePagesJoinsTheBridgeAndSetsThePathOnceLoaded() throws Exception {
        start();
        assertEquals(Data.HTML_MAIN_PATH_DEDIEE, loaded(webMain).get(0));
        assertEquals("file:///android_asset/menuGauche.html", loaded(webLeft).get(0));
        assertSame(bridge, shadowOf(webLeft).getJavascriptInterface("Android"));
        assertSame(bridge, shadowOf(webModule).getJavascriptInterface("Android"));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[1]);

        // Finishing the main page hands it the files path with setPath. The chargement view is
        // still there right after, and it is gone, with the main view fully opaque, after 3.3
        // seconds of real time and an idle.
        shadowOf(webMain).getWebViewClient().onPageFinished(webMain, Data.HTML_MAIN_PATH_DEDIEE);
        assertTrue(loaded(webMain).contains("setPath('" + files() + "')"));
        assertTrue(activity.findViewById(R.id.chargement) != null);
        Thread.sleep(3300);
        idle();
        assertNull(activity.findViewById(R.id.chargement));
        assertEquals(1f, webMain.getAlpha(), 0f);
    }
}
