/*
 * Exercises the bridge calls one job at a time on a started MainActivity. Each job is checked
 * through what the web views have loaded, the dialogs and toasts shown, the drawer's state and the
 * intents started. Small helpers read the newest string a view received, lay out module folders on
 * disk, press dialog buttons and let the drawer's slide finish, so each test reads as calls
 * followed by checks.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

/** One test a job of the first commit's own code, through the bridge of a started MainActivity. */
public class JobsTest extends AppTest {

    /** The drawer, once its slide has run (Robolectric draws nothing, so nothing runs it). */
    private DrawerLayout drawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // 50 steps of 20 ms move the looper on a full second, and computeScroll after each step
        // lets the drawer go on settling.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer;
    }

    private String last(WebView web) {
        // Throws if the view has loaded nothing yet, since get(-1) is out of range.
        return loaded(web).get(loaded(web).size() - 1);
    }

    private void module(String name, String... fichiers) throws Exception {
        for (String fichier : fichiers) {
            // Each file sits under files() plus the module name, holds its own relative path as
            // text, and gets its parent folders made, so names like sub/x.html work too.
            File file = new File(files() + name + "/" + fichier);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), fichier.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Idles after the press so that whatever the click triggers has run before the caller
        // checks.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void lifecycleTellsThePagesShowsAWaitingMessageAndBackClosesTheDrawerFirst() {
        start();
        controller.pause();
        for (WebView web : new WebView[]{webMain, webLeft, webModule}) assertEquals("native_onPause()", last(web));
        // A message asked for while paused is held back and appears on resume. The next pause and
        // resume must not show it a second time.
        bridge.showMessage("Visite", "Arrivée", "lu");
        assertNull(ShadowAlertDialog.getLatestDialog());
        controller.resume();
        assertEquals("native_onResume()", last(webLeft));
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Arrivée", shadowOf(shown).getMessage());
        controller.pause().resume();
        assertSame(shown, ShadowAlertDialog.getLatestDialog());

        bridge.openLeftPage();
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        // The first back press closes the open drawer and does not reach the page. Only the second
        // press is passed on as native_onBack().
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(drawer().isDrawerOpen(Gravity.START));
        assertFalse(loaded(webMain).contains("native_onBack();"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("native_onBack();", last(webMain));
    }

    @Test
    public void pagesAndMenusLoadWhereTheyBelongAndAnswerTheirCallbacks() {
        start();
        bridge.loadMainPage("carte.html", "");
        assertEquals("file://" + files() + "carte.html", last(webMain));
        bridge.loadMainPage("/sdcard/plan.html", "charge");
        assertEquals("charge()", last(webMain));
        assertTrue(loaded(webMain).contains("file:///sdcard/plan.html"));
        bridge.loadLeftPage("file:///android_asset/autre.html", "gauche");
        assertEquals("file:///android_asset/autre.html", last(webLeft));
        assertEquals("gauche()", last(webMain));

        bridge.openLeftPage();
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        bridge.closePages();
        bridge.openRightPage();
        assertTrue(drawer().isDrawerOpen(Gravity.END));
        bridge.closePages();
        assertFalse(drawer().isDrawerOpen(Gravity.END));
    }

    @Test
    public void aModuleOpensWithItsMenuShowsOnceLoadedAndLogOutClosesIt() throws Exception {
        start();
        // A module with no folder answers errorOpenModule with its name on the main page and shows
        // a toast.
        bridge.loadModule("absent", "");
        assertEquals("errorOpenModule( 'absent' )", last(webMain));
        assertEquals("Impossible d'ouvrir cette application", ShadowToast.getTextOfLatestToast());

        // The module's index goes to the module view and its menuG.html to the left view. The
        // module view turns visible once its page finishes, and by then the main page has been
        // told native_onPause().
        module("visite", "index.html", "menuG.html", "etape.html");
        bridge.loadModule("visite", "");
        assertEquals("file:///" + files() + "visite/index.html", last(webModule));
        assertEquals("file:///" + files() + "visite/menuG.html", last(webLeft));
        shadowOf(webModule).getWebViewClient().onPageFinished(webModule, last(webModule));
        assertEquals(View.VISIBLE, webModule.getVisibility());
        assertEquals("native_onPause()", last(webMain));
        // While a module is open, loadMainPage and back go to the module view, and the file
        // resolves inside the module's folder.
        bridge.loadMainPage("etape.html", "");
        assertEquals("file://" + files() + "visite/etape.html", last(webModule));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("native_onBack();", last(webModule));

        // logOut(true) asks first. Confirming brings back the default left menu and resumes the
        // main page.
        bridge.logOut(true);
        assertEquals("Souhaitez vous quitter ?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("file:///android_asset/menuGauche.html", last(webLeft));
        assertEquals("native_onResume()", last(webMain));

        // Without a menuG.html the left drawer is locked shut for the module, and logOut(false)
        // unlocks it.
        module("sansmenu", "index.html");
        bridge.loadModule("sansmenu", "");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(Gravity.START));
        bridge.logOut(false);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer().getDrawerLockMode(Gravity.START));
    }

    @Test
    public void dialogsAnswerTheirCallbacks() {
        start();
        bridge.showMessage("Visite", "Bienvenue", "vu");
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("vu()", last(webMain));
        bridge.showConfirm("Visite", "Continuer ?", "oui", "non");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("non()", last(webMain));
        bridge.showConfirm("Visite", "Continuer ?", "oui", "");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("oui()", last(webMain));
        // A confirm with an empty negative callback calls nothing when declined, so the number of
        // loaded strings stays the same.
        int count = loaded(webMain).size();
        bridge.showConfirm("Visite", "Continuer ?", "oui", "");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(count, loaded(webMain).size());
    }

    @Test
    public void filesAreWrittenAndReadBackLargeOnesInChunks() throws Exception {
        start();
        bridge.writeFile("notes.txt", "l'église");
        bridge.readFile("notes.txt", "lu");
        // The quote in the text comes back escaped inside a single-quoted string, and a missing
        // file reads as an empty string.
        assertEquals("lu('l\\'église')", last(webMain));
        bridge.readFile("absent.txt", "lu");
        assertEquals("lu('')", last(webMain));

        // Builds a JSON array of just over a million characters from 8-character items, large
        // enough that the read is split.
        StringBuilder big = new StringBuilder("[");
        while (big.length() < 1000000) big.append("{\"n\":1},");
        bridge.writeFile(files() + "big.json", big.append("{}]").toString());
        // The large file arrives as callBackReadmanifest_tmp('...') pieces and then as
        // manifest(tmp_manifest). Each piece's text lies between a 26-character prefix and a
        // 3-character end, and joining the pieces in order must rebuild the original.
        bridge.readFile(files() + "big.json", "manifest");
        assertEquals("manifest(tmp_manifest)", last(webMain));
        StringBuilder chunks = new StringBuilder();
        for (String js : loaded(webMain)) {
            if (js.startsWith("callBackReadmanifest_tmp('")) chunks.append(js, 26, js.length() - 3);
        }
        assertEquals(big.toString(), chunks.toString());
        // Only checks that listing runs without throwing.
        bridge.listerContent("");
    }

    @Test
    public void theBundledAppIsThereOrMissing() {
        start();
        new File(files() + "guide").mkdirs();
        // Answers true for an existing folder under files() and false for a missing one.
        bridge.initAppDediee("guide", "pret");
        assertEquals("pret(true)", last(webMain));
        bridge.initAppDediee("absent", "pret");
        assertEquals("pret(false)", last(webMain));
    }

    @Test
    public void textIsSpokenOnceTheEngineIsReadyAndItsEndIsTold() {
        start();
        // Stopping before any engine is ready must not fail, and text asked for before onInit
        // reports success is not spoken. After onInit the same request is spoken, with FR taken as
        // Locale.FRANCE.
        bridge.textToSpeechStop();
        bridge.textToSpeech(1f, 1.2f, "FR", "Bonjour");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(engine.getLastSpokenText());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.textToSpeech(1f, 1.2f, "FR", "Bonjour");
        assertEquals("Bonjour", engine.getLastSpokenText());
        assertEquals(Locale.FRANCE, engine.getCurrentLanguage());
        // The end of an utterance reaches the main page as onAudioEnd().
        engine.getUtteranceProgressListener().onDone("id");
        assertEquals("onAudioEnd()", last(webMain));
        bridge.textToSpeechStop();
        assertTrue(engine.isStopped());
    }

    @Test
    public void phoneMailShareAndWebSiteStartTheirIntents() {
        start();
        // Without CALL_PHONE the first call only asks for the permission. Once the permission is
        // granted, the same call starts ACTION_CALL with a tel: URI.
        bridge.appeler("0102030405");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        bridge.appeler("0102030405");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0102030405", call.getDataString());

        bridge.envoyerMail("guide@example.com");
        // The mail is started for a result, while the share intent travels inside another intent
        // under EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("guide@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        bridge.partager("Visite", "À voir");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("À voir", share.getStringExtra(Intent.EXTRA_TEXT));
        bridge.openWebSite("https://example.com/visite");
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://example.com/visite", site.getDataString());
    }

    @Test
    public void deviceCallsReachTheWindowAndThePages() {
        start();
        // FF0000 carries no alpha and still comes out as opaque red.
        bridge.changeColorStatusBar("FF0000");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        bridge.getDeviceLangage("langue");
        String answer = "langue( '" + Locale.getDefault().getLanguage() + "' );";
        assertEquals(answer, last(webMain));
        assertEquals(answer, last(webLeft));
        // Arguments are joined with commas as raw JavaScript, so strings must carry their own
        // quotes. An empty array leaves two spaces inside the parentheses.
        bridge.executeInMainPage("etape", new String[]{"2", "'nord'"});
        assertEquals("etape( 2, 'nord' );/*from Java*/", last(webMain));
        bridge.executeInMainPage("fin", new String[]{});
        assertEquals("fin(  );/*from Java*/", last(webMain));
        // writeConsole is checked only for not throwing, and exit must finish the activity.
        bridge.writeConsole("trace");
        bridge.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleSignInAnswersTheAccountOrStartsTheSignInScreen() throws Exception {
        start();
        bridge.connectWithGoogle();
        // One started-for-result entry is dropped, and the sign-in screen is the next one, with
        // RC_SIGN_IN.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CtrlMain.RC_SIGN_IN, signIn.requestCode);

        // The account's surname holds a quote, and handing the account back as the sign-in result
        // must send exactly one handleGoogleSignInResult with that quote escaped.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{id: '42', email: 'marie@example.com', givenName: 'Marie',"
                + " familyName: \"d'Alembert\", expirationTime: 4102444800, obfuscatedIdentifier: '42', grantedScopes: []}");
        Intent result = new Intent().putExtra("googleSignInAccount", account);
        activity.onActivityResult(CtrlMain.RC_SIGN_IN, Activity.RESULT_OK, result);
        String infos = "handleGoogleSignInResult({id: '42',firstName: 'Marie',lastName: 'd\\'Alembert',email: 'marie@example.com',})";
        assertEquals(1, loaded(webMain).stream().filter(infos::equals).count());

        // signed in, as the sign-in screen leaves it (the library's own store, version 17.0.0)
        com.google.android.gms.auth.api.signin.internal.zzp.zzd(activity).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // With an account already stored, connectWithGoogle answers at once with the same details,
        // so the count rises to 2. logOutGoogle clears the account once the looper has run.
        bridge.connectWithGoogle();
        assertEquals(2, loaded(webMain).stream().filter(infos::equals).count());
        bridge.logOutGoogle();
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }
}
