/*
 * Hosts three WebViews (main, left menu, module) driven by a CtrlMain controller and relays
 * Android lifecycle, back key and activity results to that controller's listener. onCreate builds
 * the views and the controller, then attaches a Google sign-in client to it; the sign-in result
 * comes back through onActivityResult and is pushed into the page as a JS call. A splash layout
 * stays on top until a page finishes loading, then a timer reveals the WebViews and removes it.
 * onStart looks at launch extras to set the static push flag.
 */
package cytetro.circuit.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cytetro.circuit.activities.push.PushManager;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"DefaultLocale", "InlinedApi"})
public class MainActivity extends AppCompatActivity {
	/************** Constantes ***********/
	private final String TAG = "MainActivity";

	/************** Variables ***********/
	private CtrlMain controleur;
	// Becomes false only when the package name equals the shared package name; it picks the main
	// HTML path and the splash delay (3000 ms vs 2000 ms).
	private boolean APP_DEDIEE = true; // si false : l'application est mutualisée
	// Static so other code can read it; it is set in onStart and never reset in this class.
	public static boolean push = false;

	private WebView webMain; // Contient la WebView qui interagit avec le source JS.
	private WebView webLeft;
	private WebView webModule;

	/************ Méthodes *************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Data.init(this);

		String packageN = getApplication().getPackageName();
		// Must run before initWebView, which reads APP_DEDIEE to choose the main URL.
		if (packageN.equals("cytetro.circuit.activities")){
			APP_DEDIEE = false;
		}

		initWebView();

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();

		// Only valid after initWebView, since that is where controleur is created.
		controleur.mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		System.out.println("CONNEXION " + controleur.mGoogleSignInClient);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Bundle bundle = getIntent().getExtras();
		// The extras are only inspected when the controller already exists, which onCreate
		// guarantees before onStart.
		if(bundle != null && controleur != null){
			if(APP_DEDIEE) {
				String result = "";
				Set<String> listeExtra = bundle.keySet();
				if (listeExtra.size() > 0) {
					Iterator<String> it = listeExtra.iterator();
					while (it.hasNext()) {
						String key = it.next();
						// Each extra becomes a JSON-like entry, e.g. key topics with value news
						// gives {"key":"topics", "value":"news"}, followed by a comma.
						result += "{\"key\":\"" + key + "\", \"value\":\"" + bundle.get(key) + "\"},";
					}
					// Drops the final trailing comma; the size check above keeps this from running
					// on an empty string.
					result = result.substring(0, result.length() - 1);
				}

				// The text always starts with "{" when non-empty, so any occurrence of topics is
				// at index above 0 and sets push.
				if (result.indexOf("topics") > 0) {
					push = true;
				}
			}
		}
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		System.out.println("CONNEXION à GOOGLE " + account);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		Log.i(TAG, "init");
	    // récupération de la WebView
	    webMain = findViewById(R.id.webMain);
	    webLeft = findViewById(R.id.webGauche);
	    webModule = findViewById(R.id.webModule);
	    // - - - - - - - - - initialisation du controleur - - - - - - - - -
	    controleur = new CtrlMain(this, webMain, webLeft, webModule);

	    // - - - - - - - - - paramétrages de la WebView - - - - - - - - -
	    initWebView(webMain);
	    initWebView(webLeft);
	    initWebView(webModule);
		// Main and module views start transparent so the splash layout stays visible until a page
		// load reveals them.
		webMain.setAlpha(0);
		webModule.setAlpha(0);

		webMain.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);

				Log.e(TAG, "onPageFinished (main) : " + url);
				controleur.getActivityListener().onWebViewLoaded(webMain, url);

				// The timer runs on a background thread, so the view changes are posted through a
				// Handler created here on the UI thread.
				final Timer timer = new Timer();
				final Handler handler = new Handler();
				//Durée d'attente écran splash
				int duree = APP_DEDIEE?3000:2000;

				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									webMain.setAlpha(1);
									webModule.setAlpha(1);

									webMain.bringToFront();
									webModule.bringToFront();

									// Both WebView clients run this removal; when the other one
									// already removed the loader, findViewById returns null and
									// the resulting exception is caught and ignored.
									LinearLayout loader = findViewById(R.id.chargement);

									((ViewGroup) loader.getParent()).removeView(loader);
								} catch (Exception ex) {
								}
									}
								});
							}
						},
						duree);
			}
		});
		webModule.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// Any URL containing http anywhere is handed to the page's natif.openWebSite and
				// the WebView does not navigate; other URLs, such as file ones, load normally.
				if (url.contains("http")) {
					controleur.executerCodeJs("natif.openWebSite('" + echapperJs(url) + "')", webModule);

					return true;
				}
				return false;
			}
			@Override
			public void onPageFinished(WebView view, final String url) {
				super.onPageFinished(view, url);

				final Timer timer = new Timer();
				final Handler handler = new Handler();
				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									webMain.setAlpha(1);
									webModule.setAlpha(1);

									webMain.bringToFront();
									webModule.bringToFront();

									LinearLayout loader = findViewById(R.id.chargement);

									((ViewGroup) loader.getParent()).removeView(loader);
								} catch (Exception ex) {
								}
							}
						});
					}
				},
				3000);

				Log.e(TAG, "onPageFinished (module) : " + url);
				controleur.getActivityListener().onWebViewLoaded(webModule, url);
			}
		});

		// - - - - - - - - - Chargement du source JS - - - - - - - - -
    	if (APP_DEDIEE){
			webMain.loadUrl(Data.HTML_MAIN_PATH_DEDIEE);
		} else {
			webMain.loadUrl(Data.HTML_MAIN_PATH_MUTUALISE);
		}

	    webLeft.loadUrl(Data.HTML_LEFT_PATH);

		// Runs after both pages are requested, so loading is not blocked by the menu setup.
		controleur.setMenuContainer(findViewById(R.id.drawer_layout));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView wv) {

		// Applied to each of the three WebViews; enables JavaScript, DOM storage and file URL
		// access so the local HTML assets can load each other.
		wv.requestFocus(View.FOCUS_DOWN);
		wv.setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);


		WebSettings webSettings = wv.getSettings();
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowFileAccess(true);

		// Remote debugging is turned on only when the installed app carries the debuggable flag.
		if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) { WebView.setWebContentsDebuggingEnabled(true); }
	}

	/**
	 * Échappe une valeur pour l'insérer dans une chaîne JS entre apostrophes.
	 */
	static String echapperJs(String valeur) {
		// Backslashes are doubled before quotes are escaped so added escapes are not doubled
		// again; e.g. l'a becomes l\'a, and a null value becomes the text null.
		return String.valueOf(valeur).replace("\\", "\\\\").replace("'", "\\'");
	}

	
	/**
	 * Gère les touches appuyées du téphone.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key is always consumed, even without a controller, so the framework never
		// handles it here.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Log.i(TAG, "retour");
			if(controleur != null){
				controleur.getActivityListener().onBack();
			} else {
				Log.e(TAG, "interfaceweb non instanciée");
			}
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
        super.onPause();
		if(controleur != null) {
			controleur.getActivityListener().onPause();
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		if(controleur != null) {
			controleur.getActivityListener().onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(controleur != null) {
			controleur.getActivityListener().onFinish();
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sign-in results go to handleSignInResult below; every other request code is forwarded to
		// the controller's listener first.
		if(requestCode != CtrlMain.RC_SIGN_IN) {
			controleur.getActivityListener().onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println(requestCode);
		System.out.println(resultCode);
		System.out.println(data);
		if(requestCode == CtrlMain.RC_SIGN_IN) {
			System.out.println("CONNEXION");
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			System.out.println(data);
			handleSignInResult(task);
		}
	}

	// Turns the sign-in task into a JS object literal with escaped id, names and email and calls
	// handleGoogleSignInResult with it; a null account or an ApiException yields
	// handleGoogleSignInResult(null).
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// Connexion réussie : transmission du compte au JS.
			System.out.println(account);
			if(controleur != null) {
				String infos = "null";
				if(account != null){
					infos = "{id: '"+echapperJs(account.getId())+"',";
					infos +="firstName: '" + echapperJs(account.getGivenName())+"',";
					infos +="lastName: '" + echapperJs(account.getFamilyName())+"',";
					infos +="email: '" + echapperJs(account.getEmail())+"',";
					infos += "}";
				}
				String script = "handleGoogleSignInResult("+infos+")";
				controleur.executerCodeJs(script);
			}
		} catch (ApiException e) {
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
			if(controleur != null)
				controleur.executerCodeJs("handleGoogleSignInResult(null)");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		Log.d(TAG, "test " + permissions.length);
		// PushManager subscribe is called once for each READ_PHONE_STATE entry in the permission
		// list.
		for (int i = 0; i < permissions.length; i++) {
			if(permissions[i].equals("android.permission.READ_PHONE_STATE")){
				PushManager.getInstance().subscribe("0");
			}
		}
	}
}
