/*
 * Base for Robolectric tests that drive MainActivity through its JavaScript bridge and check what
 * it sends back to its pages. A shadow WebView records every url it loads. start builds the
 * activity with the chosen permissions and picks out the three WebViews and the Android bridge.
 * loaded, idle and await run the main looper and then read those recorded urls.
 */
package cytetro.circuit.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;


import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the app does and reads what it runs in its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    /** Keeps every url a WebView loads, the "javascript:" ones included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled in call order, so page code the app runs shows up here as javascript: urls.
         */
        final List<String> urls = new ArrayList<>();

        {
            // As from SDK 30 on: file:// pages are refused unless the app allows file access.
            getSettings().setAllowFileAccess(false);
        }

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webMain, webLeft, webModule;
    protected CtrlMain.InterfaceWeb bridge;

    protected void start(String... permissions) {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), permissions);
    }

    protected void start(Intent intent, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so its creation already sees them;
        // with none given, they all stay denied.
        shadowOf(app).grantPermissions(permissions);
        // setup takes the activity through create, start, resume and visible, so it is ready to
        // use.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webMain = activity.findViewById(R.id.webMain);
        webLeft = activity.findViewById(R.id.webGauche);
        webModule = activity.findViewById(R.id.webModule);
        bridge = (CtrlMain.InterfaceWeb) shadowOf(webMain).getJavascriptInterface("Android");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every url that the WebView loaded, "javascript:" cut off. */
    protected static List<String> loaded(WebView web) {
        idle();
        List<String> urls = new ArrayList<>();
        for (String url : ((RecordingWebView) Shadow.extract(web)).urls) {
            // Only a leading javascript: is cut; any other url comes back unchanged.
            urls.add(url.replaceFirst("^javascript:", ""));
        }
        return urls;
    }

    /** Waits, the main looper running, until the WebView has run code that starts so. */
    protected static void await(WebView web, String code) throws InterruptedException {
        // Tries at most 500 rounds of 20 ms, about ten seconds. Each round runs the looper again
        // through loaded, so posted work can reach the page.
        for (int i = 0; i < 500 && loaded(web).stream().noneMatch(js -> js.startsWith(code)); i++) {
            Thread.sleep(20);
        }
        // The message lists every url, so a timeout shows what did arrive.
        org.junit.Assert.assertTrue(code + " in " + loaded(web), loaded(web).stream().anyMatch(js -> js.startsWith(code)));
    }

    protected String files() {
        return activity.getFilesDir().getAbsolutePath() + "/";
    }
}
