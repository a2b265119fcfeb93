/*
 * Connects three WebViews (main page, left drawer menu and module overlay) to native device
 * features, so local HTML pages can drive the app. A single InterfaceWeb object is registered as
 * window.Android in all three pages. Its methods forward calls to downloads, GPS, audio, push,
 * billing, sign-in, dialogs and files, and answer by injecting JavaScript callback calls. The
 * flags isModuleOpen and isModuleOpening decide whether replies go to the main page or the module
 * page, and isRunning tracks whether the activity is in the foreground. The host activity must
 * forward lifecycle events and activity results to getActivityListener(), call setMenuContainer
 * and assign mGoogleSignInClient before the bridge methods that use them.
 */
package cytetro.circuit.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import cytetro.circuit.activities.audio.AudioPlayerListener;
import cytetro.circuit.activities.audio.AudioPlayerManager;
import cytetro.circuit.activities.camera.CameraActivity;
import cytetro.circuit.activities.gps.Gps;
import cytetro.circuit.activities.gps.GpsListener;
import cytetro.circuit.activities.inAppPurchase.BillingManager;
import cytetro.circuit.activities.push.DataPush;
import cytetro.circuit.activities.push.PushListener;
import cytetro.circuit.activities.push.PushManager;
import cytetro.circuit.activities.qrcode.camera.BarcodeCaptureActivity;
import cytetro.circuit.activities.statistiques.Devices;
import cytetro.circuit.activities.statistiques.StatistiquesManager;
import cytetro.circuit.activities.telechargement.DownloadManager;
import cytetro.circuit.activities.telechargement.FileDownload;
import cytetro.circuit.activities.textToSpeech.TextToSpeechManager;
import cytetro.circuit.activities.unzip.Dezippeur;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State here is shared between the UI thread and the WebView bridge threads that invoke
 * InterfaceWeb methods, which is why every view access is posted through runOnUiThread.
 */
public class CtrlMain {

    /**
     * Request code passed with the sign-in intent; it is public so the activity's result handling
     * can recognise that reply.
     */
    public static final int RC_SIGN_IN = 90;
    private static final String TAG = "CtrlMain";
    private Activity activity;

    /**
     * Nothing in this class assigns it, so the host must set it before connectWithGoogle or
     * logOutGoogle is called from a page.
     */
    public GoogleSignInClient mGoogleSignInClient;

    /**
     * web is the main page, webLeft the drawer menu and webModule the overlay that shows an opened
     * module.
     */
    private WebView web, webLeft, webModule;
    /**
     * Stays null until setMenuContainer is called; the open/close drawer methods check for null,
     * but loadModule, loadMainPage, deconnexion and onBack use it directly.
     */
    private DrawerLayout menuContainer;
    private StatistiquesManager stats;

    private ActivityListener ctrlNatif;
    private InterfaceWeb interfaceWeb;
    private DownloadManager.DownloadManagerListener downloadListener;

    private Gps gps;
    private GpsListener gpsListener;

    private PushManager push;
    private Animation animIn, animOut;

    private AudioPlayerManager audioPlayer;
    private AudioPlayerListener audioListener;
    /**
     * Name of the page function that receives audio states: 1 on start, 2 on end, -1 on error. It
     * stays set across later plays until playAudio(local, callback) replaces it; an empty value
     * means no notification.
     */
    private String audioCallback = "";

    /**
     * Set by scaneQRcode and read when the scanner result comes back in onActivityResult; only the
     * latest request's callback is kept.
     */
    private String callbackQRcode = "";

    /**
     * Module lifecycle: loadModule sets isModuleOpening, onWebViewLoaded for the module view turns
     * it into isModuleOpen, and deconnexion clears isModuleOpen. While either is true,
     * executerCodeJs(code) targets webModule.
     */
    private boolean isModuleOpen = false, isModuleOpening = false;
    private String currentFIdModule = "";


    /**
     * False between onPause and onResume. While false, showMessage defers its dialog, and
     * envoyerNotification only posts a notification in that state.
     */
    private boolean isRunning = true;
    /**
     * When non-empty, this code runs in the page 3 seconds after the main WebView finishes
     * loading.
     */
    private String jsCodeStartPush;

    /**
     * One deferred dialog: three entries (title, message, callback) replay as showMessage, four
     * entries as showConfirm. A second deferral overwrites the first, and onResume clears the slot
     * after replaying it.
     */
    private String[] popupEnAttente;

    /**
     * Created on the first textToSpeech call and reused afterwards.
     */
    private TextToSpeechManager textToSpeechManager;

    public CtrlMain(Activity activite, WebView webMajPrincipale, WebView webMajMenu, WebView webMajModule) {

        this.activity = activite;
        this.web = webMajPrincipale;
        this.webLeft = webMajMenu;
        this.webModule = webMajModule;
        stats = new StatistiquesManager(activite);

        ctrlNatif = new ActivityListenerImpl();
        interfaceWeb = new InterfaceWeb();
        downloadListener = new DownloadListenerImpl();

        // The same bridge instance serves all three pages, so its fields (currentIdModule,
        // billingManager, deferredProducts) are shared by whichever page calls it.
        web.addJavascriptInterface(interfaceWeb, "Android");
        webLeft.addJavascriptInterface(interfaceWeb, "Android");
        webModule.addJavascriptInterface(interfaceWeb, "Android");

        // Download progress and completion for this controller arrive through the shared
        // DownloadManager instance.
        DownloadManager.getInstance().setListener(this.downloadListener);


        gps = new Gps(activite);
        gpsListener = new GpsListenerImpl();
        gps.setGpsListener(gpsListener);

        push = PushManager.getInstance();
        push.setContext(activite.getApplicationContext());
        push.setListener(new PushListenerImpl());
        // Starts empty and collects the runtime permissions that are still missing, so a single
        // request covers them all.
        String[] permissions = new String[]{};

        // The push token is fetched here only when phone-state permission is already granted; if
        // the permission is missing, no token is requested by this constructor.
        if (ContextCompat.checkSelfPermission(activite.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        } else {
            push.getToken();
        }

        // Builds the final set, for example: both missing gives {READ_PHONE_STATE,
        // ACCESS_FINE_LOCATION}, only location missing gives {ACCESS_FINE_LOCATION}, and only
        // phone state missing keeps the one-element array.
        if (!gps.isAuthorized()) {
            if (permissions.length == 0) {
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            } else {
                permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
            }
        }

        if (permissions.length > 0) {
            // Uses request code 1, and only when at least one permission is missing.
            ActivityCompat.requestPermissions(activite, permissions, 1);
        }

        // When location services are off, the page is told through native_onGPSDisabled after 3000
        // ms. The Timer runs on its own thread and cannot touch views, so the call is posted back
        // to the UI thread; cancel() ends the Timer thread after this single run.
        if (!gps.isEnabled()) {
            final Timer timer = new Timer();
            final Handler handler = new Handler();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Goes through the routing overload, so it reaches the module
                                    // page if a module is opening or open by the time the delay
                                    // ends.
                                    executerCodeJs("native_onGPSDisabled()");
                                }
                            });
                        }
                    });
                }
            }, 3000);
        }

        // The same two animations are reused for every module show and hide; deconnexion attaches
        // a listener to animOut each time.
        animIn = AnimationUtils.loadAnimation(activite, R.anim.transition_alpha_in);
        animOut = AnimationUtils.loadAnimation(activite, R.anim.transition_alpha_out);

        audioPlayer = new AudioPlayerManager(activite);
        audioListener = new AudioListenerImpl();
        audioPlayer.listener = audioListener;

        // Reports a start event together with whether the device is treated as a tablet.
        stats.envoieStat(Devices.isStringTablette(activity), StatistiquesManager.STATS_DEMARRER);

        // Keeps the screen on from the start; reactiverVeille clears this flag and
        // desactiverVeille sets it again.
        activite.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });


    }

    public ActivityListener getActivityListener() {
        return ctrlNatif;
    }

    public void setMenuContainer(DrawerLayout menu) {
        this.menuContainer = menu;
    }

    /**
     * Deletes a file or, through deleteFolder, a whole tree; the two methods recurse into each
     * other. It returns false and logs an error when the path does not exist.
     */
    private static boolean delete(String path) {
        File fichier = new File(path);

        boolean resultat;

        if (fichier.exists()) {
            if (fichier.isFile()) {
                resultat = fichier.delete();
            } else {
                resultat = deleteFolder(fichier);
            }

            Log.w(TAG, "Suppression de " + path + " : " + resultat);
        } else {
            Log.e(TAG, "Le fichier " + path + " n'existe pas");
            resultat = false;
        }

        return resultat;
    }

    /**
     * Deletes children in list order and stops at the first failure; the folder itself is removed
     * only if every child went. Example: with children a and b, if a fails then b is not
     * attempted, the folder stays and the result is false.
     */
    private static boolean deleteFolder(File pDossier) {
        String[] fichiers;
        boolean resultat = false;

        fichiers = pDossier.list();

        boolean valeurSuppression = true;

        for (String fich : fichiers) {
            if (valeurSuppression) {
                valeurSuppression = delete(pDossier.getPath() + "/" + fich);
            }
        }

        if (valeurSuppression) {
            resultat = pDossier.delete();
        }

        return resultat;
    }

    /**
     * Shows a single "Ok" button whose listener may be null, in which case clicking only dismisses
     * the dialog.
     */
    public void ouvrirFenetreMessage(String pTitre, String pMessage, DialogInterface.OnClickListener listener) {
        AlertDialog monAlerte = new AlertDialog.Builder(activity)
                .setTitle(pTitre)
                .setMessage(pMessage)
                .setNeutralButton("Ok", listener)
                .create();
        monAlerte.show();
    }

    /**
     * The "Annuler" button with a null listener simply dismisses the dialog.
     */
    public void ouvrirFenetreConfirm(String pTitre, String pMessage, DialogInterface.OnClickListener listnerOk, DialogInterface.OnClickListener listnerAnnul) {
        AlertDialog monAlerte = new AlertDialog.Builder(activity)
                .setTitle(pTitre)
                .setMessage(pMessage)
                .setPositiveButton("Ok", listnerOk)
                .setNegativeButton("Annuler", listnerAnnul)
                .create();
        monAlerte.show();
    }

    /**
     * Closes the module overlay. isModuleOpen is cleared at once so later callbacks go to the main
     * page while the fade-out still runs. The listener must be attached before startAnimation so
     * the view is hidden only when the fade ends.
     */
    private void deconnexion() {
        isModuleOpen = false;
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                webModule.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restores the default drawer menu and unlocks the drawer, which loadModule may
                // have locked closed.
                webLeft.loadUrl(Data.HTML_LEFT_PATH);
                menuContainer.closeDrawers();
                menuContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                webModule.startAnimation(animOut);
                // The main page is resumed and the module page paused, mirroring what
                // onWebViewLoaded does when a module opens.
                executerCodeJs("native_onResume()", web);
                executerCodeJs("native_onPause()", webModule);

            }
        });
    }

    /**
     * Runs code in the given page by loading a javascript: URL on the UI thread. The text is
     * executed as is, so callers must quote any string arguments themselves.
     */
    public void executerCodeJs(final String code, final WebView web) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.loadUrl("javascript:" + code);
            }
        });
    }


    /**
     * Chooses the module page whenever a module is open or opening, otherwise the main page. It
     * never targets webLeft; callers use the two-argument form for the menu.
     */
    public void executerCodeJs(final String code) {
        if (!isModuleOpen && !isModuleOpening)
            executerCodeJs(code, web);
        else
            executerCodeJs(code, webModule);
    }

    public class InterfaceWeb {

        /**
         * Folder name of the loaded module, set by loadModule. loadMainPage, readFile and
         * writeFile use it to resolve relative paths while a module is active.
         */
        String currentIdModule = "";

        //region inAppPurchase
        private BillingManager billingManager;
        /**
         * Pending billing requests, matched to their page callbacks by product id; the id
         * "restore-all-purchases" marks a restore request.
         */
        private ArrayList<DeferredProductData> deferredProducts = new ArrayList<>();

        private class DeferredProductData {
            String productId;
            String callback;

            DeferredProductData(String productId, String callback) {
                this.productId = productId;
                this.callback = callback;
            }
        }
        //endregion

        public InterfaceWeb() {
            super();
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW for it; the statistic is sent before
         * the launch.
         */
        @JavascriptInterface
        public void openWebSite(String url) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            stats.envoieStat(Devices.isStringTablette(activity), StatistiquesManager.STATS_OUVERTURE_SITE_WEB);
            activity.startActivity(i);

        }

        /**
         * With isQuittingApp the user must confirm first, and cancelling does nothing. Either way,
         * deconnexion only closes the module overlay and does not finish the activity.
         */
        @JavascriptInterface
        public void logOut(boolean isQuittingApp) {
            if (isQuittingApp) {
                ouvrirFenetreConfirm("Quitter", "Souhaitez vous quitter ?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deconnexion();
                    }
                }, null);
            } else {
                deconnexion();
            }
        }

        /**
         * Keeps the screen on and starts the GPS service; any exception from either step is
         * ignored.
         */
        @JavascriptInterface
        public void desactiverVeille() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        gps.demarrerService();
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Opens the system share chooser with the text as body and the title as subject.
         */
        @JavascriptInterface
        public void partager(final String titre, final String texte) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, texte);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, titre);
                    sendIntent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(sendIntent, "Partager"));

                }
            });
        }

        /**
         * Reverses desactiverVeille: lets the screen sleep again and stops the GPS service, again
         * ignoring exceptions.
         */
        @JavascriptInterface
        public void reactiverVeille() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        gps.arreterService();
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Acts only when the screen is off. It takes a screen wake lock that also wakes the device
         * and a CPU wake lock, both timed, so they release on their own. Example: 15 seconds gives
         * acquire(15000).
         */
        public void turnScreenOn(int timeoutSeconds, Context context) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isScreenOn()) {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ON_AFTER_RELEASE |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyLock");
                wakeLock.acquire(timeoutSeconds * 1000);
                PowerManager.WakeLock wakeLockCpu = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wakeLockCpu.acquire(timeoutSeconds * 1000);
            }
        }

        /**
         * Posts a notification only while the activity is paused, because isRunning is true in the
         * foreground.
         */
        @JavascriptInterface
        public void envoyerNotification(String message) {

            if (isRunning)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Reuses the activity's own intent with CLEAR_TOP and SINGLE_TOP, so tapping
                    // the notification brings the existing activity back instead of stacking a new
                    // one.
                    Intent intent = activity.getIntent();
                    intent.putExtra("Title", activity.getString(R.string.app_name));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                    // A fixed id of 0 means each new notification replaces the previous one
                    // instead of adding another.
                    int idNotification = 0;
                    NotificationCompat.Builder mBuilder = null;

                    turnScreenOn(15, activity);
                    mBuilder = new NotificationCompat.Builder(activity, "foregroundService")
                            .setSmallIcon(R.mipmap.ic_notif)
                            .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher))
                            .setContentTitle("Visite guidée")
                            .setContentText(message)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(pendingIntent);


                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(idNotification, mBuilder.build());
                }
            });
        }

        @JavascriptInterface
        public void loadModule(String url, final String module) {
            String locationModuleFolder = Data.currentFolder + url;
            final String htmlPath = Data.currentFolder + url + "/" + "index.html";
            if (new File(locationModuleFolder).exists() && new File(htmlPath).exists()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String push = "";
                        if (MainActivity.push) {
                            push = "?push=yes";
                        }
                        webModule.loadUrl("file:///" + htmlPath + push);
                        currentIdModule = url;
                    }
                });
                stats.envoieStat(Devices.isStringTablette(activity), StatistiquesManager.STATS_OUVERTURE_MODULE + url);
                // The drawer menu comes from menuGauche.html if present, otherwise from
                // menuG.html. With neither file, the drawer is locked closed for this module.
                if (new File(Data.currentFolder + url + "/menuGauche.html").exists()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webLeft.loadUrl("file:///" + Data.currentFolder + url + "/menuGauche.html");
                        }
                    });

                } else if (new File(Data.currentFolder + url + "/menuG.html").exists()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webLeft.loadUrl("file:///" + Data.currentFolder + url + "/menuG.html");
                        }
                    });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                    });

                }

                // Set before the page finishes loading so that callbacks already target the module
                // view. The overlay is made visible later, in onWebViewLoaded.
                isModuleOpening = true;
            } else {
                // On a missing folder or index, isModuleOpening is still false, so errorOpenModule
                // runs in the main page.
                executerCodeJs("errorOpenModule( '" + url + "' )");
                Toast.makeText(activity, "Impossible d'ouvrir cette application", Toast.LENGTH_LONG).show();
            }

        }

        /**
         * color is hex without the leading '#', for example "FF0000". Color.parseColor throws
         * IllegalArgumentException for text it cannot parse.
         */
        @JavascriptInterface
        public void changeColorStatusBar(final String color) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Window window = activity.getWindow();

                    // clear FLAG_TRANSLUCENT_STATUS flag:
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // finally change the color
                    window.setStatusBarColor(Color.parseColor("#" + color));
                }
            });
        }

        @JavascriptInterface
        public void loadMainPage(final String url, final String callback) {
            String tmp = url;
            if (!tmp.startsWith("/")) {
                if (isModuleOpen) tmp = Data.currentFolder + currentIdModule + "/";
                else
                    tmp = Data.currentFolder;
                tmp += url;
            }
            if (!tmp.startsWith("file:"))
                tmp = "file://" + tmp;
            final String chemin = tmp;
            if (isModuleOpen) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webModule.loadUrl(chemin);
                        menuContainer.closeDrawers();
                        // The callback runs right after the load is issued, not after the new page
                        // has loaded. It must not be null; pass an empty string for none.
                        if (!callback.isEmpty()) {
                            executerCodeJs(callback + "()");
                        }
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web.loadUrl(chemin);
                        menuContainer.closeDrawers();
                        if (!callback.isEmpty()) {
                            executerCodeJs(callback + "()");
                        }
                    }
                });
            }
        }

        /**
         * Unlike loadMainPage, the URL is used as given without path resolution. The callback goes
         * to the main or module page, not to the menu.
         */
        @JavascriptInterface
        public void loadLeftPage(final String url, final String callback) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webLeft.loadUrl(url);
                    if (!callback.isEmpty()) {
                        executerCodeJs(callback + "()");
                    }
                }
            });
        }

        @JavascriptInterface
        public void scaneQRcode(String callback) {
            // The scanner result comes back in ActivityListenerImpl.onActivityResult under
            // Data.ID_APP_QRCODE.
            Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            callbackQRcode = callback;

            activity.startActivityForResult(intent, Data.ID_APP_QRCODE);
        }

        @JavascriptInterface
        public void download(String url, String id, String nomFichier, String callbackProgress, final String callbackFin) {
            url = url.replaceAll("\\\\", "/");
            final FileDownload fd = new FileDownload(url, id, url.substring(url.lastIndexOf("/") + 1), Data.currentFolder, callbackFin, callbackProgress);
            // File.length is 0 for a missing file, so the cache test below needs an existing,
            // non-empty copy.
            double expectedSize = new File(fd.getFolderPath() + fd.getFileName()).length();
            // A non-empty local copy counts as already downloaded and is reported at once, on the
            // calling thread. Names containing ".json" are always fetched again.
            if (!fd.getFileName().contains(".json") && new File(fd.getFolderPath() + fd.getFileName()).exists() && expectedSize > 0) {
                downloadListener.onFileDownloaded(true, fd);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager.getInstance().download(fd, activity);
                    }
                });
            }
        }

        /**
         * Passes a null end callback, so onFileDownloaded finishes the file work but calls nothing
         * in the page.
         */
        @JavascriptInterface
        public void download(String url, String id, String nomFichier, String callbackProgress) {
            download(url, id, nomFichier, callbackProgress, null);
        }

        @JavascriptInterface
        public void cancelDownload() {
            DownloadManager.getInstance().cancel();
        }

        @JavascriptInterface
        public void openLeftPage() {
            if (menuContainer != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.openDrawer(Gravity.START);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openRightPage() {
            if (menuContainer != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.openDrawer(Gravity.END);
                    }
                });
            }
        }

        @JavascriptInterface
        public void closePages() {
            if (menuContainer != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.closeDrawers();
                    }
                });
            }
        }

        /**
         * While paused, the dialog is stored for onResume instead of being shown; only one can
         * wait. The callback runs after the user presses Ok.
         */
        @JavascriptInterface
        public void showMessage(final String titre, final String message, final String callback) {

            if (!isRunning) {
                popupEnAttente = new String[]{titre, message, callback};
            } else {
                ouvrirFenetreMessage(titre, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null && !callback.isEmpty()) {
                            executerCodeJs(callback + "()");
                        }
                    }
                });
            }

        }

        /**
         * Unlike showMessage, this dialog is shown straight away even while the activity is
         * paused.
         */
        @JavascriptInterface
        public void showConfirm(String titre, String message, final String callbackOk, final String callbackCancel) {
            ouvrirFenetreConfirm(titre, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbackOk != null && !callbackOk.isEmpty()) {
                        executerCodeJs(callbackOk + "()");
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbackCancel != null && !callbackCancel.isEmpty()) {
                        executerCodeJs(callbackCancel + "()");
                    }
                }
            });
        }

        @JavascriptInterface
        public void readFile(final String url, final String callback) {
            // Same resolution as writeFile: paths not starting with '/' or "file:" are taken
            // relative to the module folder (open or opening) or to Data.currentFolder.
            String tmpPath = url;
            if (!tmpPath.startsWith("/") && !tmpPath.startsWith("file:")) {
                if (isModuleOpen || isModuleOpening) tmpPath = Data.currentFolder + currentIdModule + "/" + url;
                else tmpPath = Data.currentFolder + url;
            }
            String resultat = "";
            if(new File(tmpPath).exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(tmpPath));
                    try {
                        StringBuilder sb = new StringBuilder();
                        // readLine strips line terminators and nothing is added back, so lines are
                        // joined directly: "a\nb" arrives as "ab".
                        String line = br.readLine();
                        while (line != null) {
                            sb.append(line);
                            line = br.readLine();
                        }
                        resultat = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Large contents are sent to the page in chunks cut after a '}'
            final int limit = 900000;
            // Example: 2,000,000 characters are cut just after the first '}' at or beyond index
            // 900000, then after the first '}' at or beyond that end plus 900000, and the
            // remainder is sent last. If no '}' follows index 900000, fin is 0, the loop is
            // skipped and everything goes out as one piece.
            if (resultat.length() > limit) {
                int nombreEnvoi = resultat.length() / limit;
                int indexDebut = 0;
                int fin = resultat.indexOf("}", limit) + 1;
                while (fin < resultat.length() && fin > 0) {
                    // The same replacement chain is applied in all three places so that the text
                    // fits inside a single-quoted JavaScript literal. Changing one copy without
                    // the others would make chunked and unchunked files reach the page
                    // differently.
                    final String tmp = resultat.substring(indexDebut, fin).replace("\\\"", "\\\\\"").replace("\\\\\\\\\\\"", "\\\\\"").replace("\\\\\\\\\"", "\\\\\"").replace("\\\\\\\"", "\\\\\"").replace("'", "\\'").replace("\\\\\\'", "\\'").replace("%27", "\\'");
                    executerCodeJs("callBackReadmanifest_tmp('" + tmp + "');");
                    indexDebut = fin;
                    fin += limit;
                    int tmpFin = resultat.indexOf("}", fin) + 1;
                    // indexOf returns -1 when no later '}' exists, giving 0. fin then keeps its
                    // +limit value, which ends the loop once it passes the length.
                    if(tmpFin>= 1)
                        fin = tmpFin;
                }
                final String tmp = resultat.substring(indexDebut).replace("\\\"", "\\\\\"").replace("\\\\\\\\\\\"", "\\\\\"").replace("\\\\\\\\\"", "\\\\\"").replace("\\\\\\\"", "\\\\\"").replace("'", "\\'").replace("\\\\\\'", "\\'").replace("%27", "\\'");
                executerCodeJs("callBackReadmanifest_tmp('" + tmp + "');");
                // The callback receives the page variable tmp_manifest rather than a literal, so
                // the page's callBackReadmanifest_tmp must gather the pieces into that variable.
                executerCodeJs(callback + "(tmp_manifest)");
            } else {
                final String tmp = resultat.replace("\\\"", "\\\\\"").replace("\\\\\\\\\\\"", "\\\\\"").replace("\\\\\\\\\"", "\\\\\"").replace("\\\\\\\"", "\\\\\"").replace("'", "\\'").replace("\\\\\\'", "\\'").replace("%27", "\\'");
                // A missing or unreadable file arrives as an empty string, not as an error.
                executerCodeJs(callback + "('" + tmp + "')");
            }
        }

        @JavascriptInterface
        public void writeFile(String url, String contenu) {
            Log.e(TAG, "Fonction writeFile non testée");
            String tmpPath = url;
            // Paths are resolved the same way as in readFile; the parent folder must already
            // exist.
            if (!url.startsWith("/") && !url.startsWith("file:")) {
                if (isModuleOpen || isModuleOpening) tmpPath = Data.currentFolder + currentIdModule + "/" + url;
                else tmpPath = Data.currentFolder + url;
            }

            try {
                // PrintWriter replaces any existing file, and println adds a line separator after
                // the content; failures are only printed.
                PrintWriter out = new PrintWriter(tmpPath, "UTF-8");
                out.println(contenu);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void listerContent(String dossier) {
            // Looks under the app's internal files directory, not Data.currentFolder. It only logs
            // the names, sends nothing to the page, and returns silently when the folder is
            // missing.
            File dir = new File(activity.getFilesDir().getAbsolutePath() + "/" + dossier);
            String[] children = dir.list();
            if (children == null) return;
            Log.d(TAG, "Contenu du dossier " + dir.getAbsolutePath());
            for (String nom : children) {
                Log.d(TAG, "  - " + nom);
            }
        }

        @JavascriptInterface
        public void playAudio(String local) {
            // When paused, it resumes the current track and ignores local. Otherwise it starts
            // local, and a refused start reports -1 to the stored callback.
            if (audioPlayer.getState() == AudioPlayerManager.AUDIO_STATE.Pause) {
                audioPlayer.resume();
            } else if (!audioPlayer.play(local)) {
                if (!audioCallback.isEmpty()) {
                    executerCodeJs(audioCallback + "( -1 );");
                }
            }
        }

        @JavascriptInterface
        public void playAudio(String local, String callback) {
            // The callback is kept for later plays and for every listener event, not only this
            // one.
            audioCallback = callback;
            playAudio(local);
        }

        @JavascriptInterface
        public void stopAudio() {
            audioPlayer.stop();
        }

        @JavascriptInterface
        public void pauseAudio() {
            audioPlayer.pause();
        }

        @JavascriptInterface
        public void writeConsole(String s) {
            Log.d(TAG, "Javascript" + s);
        }

        @JavascriptInterface
        public void executeInMainPage(String codeJs, String[] params) {
            String sCodeJs = codeJs + "( ";

            if (params.length > 0) {
                for (String param : params) {
                    sCodeJs += param + ", ";
                }
                sCodeJs = sCodeJs.substring(0, sCodeJs.length() - 2);
            }
            sCodeJs += " );/*from Java*/";


            executerCodeJs(sCodeJs);
        }

        @JavascriptInterface
        public void exit() {
            activity.finish();
        }

        @JavascriptInterface
        public void getDeviceLangage(String callback) {
            // getLanguage gives the language code alone, such as "fr". It is sent to the current
            // page and also to the menu page.
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            executerCodeJs(callback + "( '" + language + "' );");
            executerCodeJs(callback + "( '" + language + "' );", webLeft);
        }

        @JavascriptInterface
        public void envoyerMail(final String adresse) {

            // Only the recipient is filled in before the send intent starts, with request code 1.
            String mail[] = {adresse};
            String textEmail = "<p>" + "Contenu" + "</p>";

            Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
            mEmailIntent.setType("text/html");
            mEmailIntent.putExtra(Intent.EXTRA_EMAIL, mail);

            activity.startActivityForResult(mEmailIntent, 1);

        }

        /**
         * Placing the call is delegated entirely to the Telephone instance.
         */
        @JavascriptInterface
        public void appeler(String noTelephone) {
            Telephone.getInstace(activity).appeler(noTelephone);
        }

        @JavascriptInterface
        public void initAppDediee(String dossier, String callback) {

            // If the folder already exists, the page gets true straight away. Otherwise dossier +
            // ".zip" from the assets is copied into Data.currentFolder, unpacked, and the page
            // receives true or false.
            if (new File(Data.currentFolder + "/" + dossier).exists()) {
                executerCodeJs(callback + "(true)");
            } else {
                Log.w(TAG, "Le dossier " + Data.currentFolder + "/" + dossier + " n'existe pas");
                File newFile = new File(Data.currentFolder + "/" + dossier + ".zip");
                boolean copieReussie = true;

                InputStream is = null;  // Flux de l'archive dans les assets
                FileOutputStream fos = null;  // Fichier cible de la copie


                try {
                    int size = 0;  // Indique si on est arrivé à la fin du fichiers

                    is = activity.getAssets().open(dossier + ".zip");

                    fos = new FileOutputStream(newFile);
                    BufferedInputStream bis = new BufferedInputStream(is, 10 * 1024);

                    byte[] buff = new byte[10 * 1024];

                    // size starts at 0, so the first pass writes nothing and then reads. read
                    // returns -1 at the end. Example: a 25 KB asset is read as 10240, 10240 and
                    // 5120 bytes, then -1.
                    while (size != -1) {
                        fos.write(buff, 0, size);
                        size = bis.read(buff, 0, 10 * 1024);
                    }

                    // On ferme les différents buffer, flux, ...

                    is.close();
                } catch (NullPointerException e) {
                    Log.e(TAG, "Erreur lors de la copie : NullPointerException");
                    copieReussie = false;
                    e.printStackTrace();

                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Erreur lors de la copie : FileNotFoundException");
                    copieReussie = false;
                    e.printStackTrace();

                } catch (IOException e) {
                    Log.e(TAG, "Erreur lors de la copie : IOException");
                    copieReussie = false;
                    e.printStackTrace();

                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Flushing and closing in finally ensures the copied bytes are on disk before
                    // the archive is unpacked below.
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (copieReussie) {
                    String resultat = "";
                    try {
                        // An empty result from unZip, or an UnziperException, counts as failure.
                        // The archive copy is deleted in both cases.
                        resultat = Dezippeur.unZip(newFile.getAbsolutePath());
                    } catch (Dezippeur.UnziperException e) {
                        e.printStackTrace();
                    }

                    newFile.delete();
                    if (resultat.isEmpty()) {
                        Log.e(TAG, "Impossible de dézipper le fichier " + newFile.getAbsolutePath());
                        copieReussie = false;
                    }
                }

                executerCodeJs(callback + "(" + copieReussie + ")");
            }
        }

        @JavascriptInterface
        public void subscribePushV2(String categorie) {
            // Subscription by category is handled entirely by PushManager, and the page gets no
            // reply.
            push.subscribe(categorie);
        }

        @JavascriptInterface
        public void unsubscribePushV2(String categorie) {
            push.unsubscribe(categorie);
        }

        @JavascriptInterface
        public void textToSpeech(float pitch, float rate, String languageCode, String message) {
            // A single manager is kept for all later calls, and textToSpeechStop acts only once it
            // exists.
            if (textToSpeechManager == null) {
                textToSpeechManager = new TextToSpeechManager(activity);
            }
            // The controller is passed along with the voice settings and the text to speak.
            textToSpeechManager.speak(pitch, rate, languageCode, message, CtrlMain.this);
        }

        @JavascriptInterface
        public void textToSpeechStop() {
            if (textToSpeechManager != null)
                textToSpeechManager.stop();
        }

        @JavascriptInterface
        public void openCamera(String cameraScreenURL) {
            Intent intent = new Intent(activity, CameraActivity.class);
            // The page address for the camera screen travels to CameraActivity as the extra
            // "cameraScreenURL".
            intent.putExtra("cameraScreenURL", cameraScreenURL);
            activity.startActivity(intent);
        }

        //region Google Sign In

        @JavascriptInterface
        public void connectWithGoogle() {
            // With a cached sign-in, no UI is shown. A JavaScript object literal with escaped id,
            // first name, last name and email is passed to handleGoogleSignInResult; the trailing
            // comma before '}' is accepted by JavaScript.
            GoogleSignInAccount account = checkLastGoogleConnection();

            if (account != null)
            {
                String userInfo = "{";
                userInfo = userInfo + "id: '"+MainActivity.echapperJs(account.getId())+"',";
                userInfo = userInfo + "firstName: '"+MainActivity.echapperJs(account.getGivenName())+"',";
                userInfo = userInfo + "lastName: '"+MainActivity.echapperJs(account.getFamilyName())+"',";
                userInfo = userInfo + "email: '"+MainActivity.echapperJs(account.getEmail())+"',";
                userInfo = userInfo + "}";
                executerCodeJs("handleGoogleSignInResult("+userInfo+")");
            }
            else
            {
                // Without a cached account, the sign-in screen is launched under RC_SIGN_IN.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, RC_SIGN_IN);
                activity.startActivity(signInIntent);
            }
        }

        @JavascriptInterface
        public void logOutGoogle()
        {
            // Signs out through the client; the page is not told when this finishes.
            mGoogleSignInClient.signOut();
        }

        public GoogleSignInAccount checkLastGoogleConnection()
        {
            // Returns null when no account is cached on the device.
            return GoogleSignIn.getLastSignedInAccount(activity);
        }

        //endregion

        //region In-App Purchases

        @JavascriptInterface
        public void initInAppPurchases() {
            // Must run before purchaseProduct, restoreProducts or retrieveProductDetails, which
            // use billingManager without checking it. Calling again replaces the manager but keeps
            // the pending requests.
            billingManager = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onItemPurchased(Purchase purchase) {
                    // Every pending entry with the purchased product id receives the purchase
                    // token and is removed, including a details request for the same id.
                    // Iterator.remove avoids ConcurrentModificationException while looping.
                    for (Iterator<DeferredProductData> it = deferredProducts.iterator(); it.hasNext(); ) {
                        DeferredProductData data = it.next();
                        if (data.productId.equals(purchase.getSku())) {
                            executerCodeJs(data.callback + "('" + purchase.getPurchaseToken() + "')");
                            it.remove();
                        }
                    }
                }

                @Override
                public void onItemsRestored(List<Purchase> inventory) {
                    System.out.println(inventory);
                    // Joins each purchase's original JSON with commas and trims the last comma.
                    // Example: two purchases give "[{...},{...}]", and none gives "[]".
                    String inventoryJSON = "[";
                    if (!inventory.isEmpty()) {
                        for (Purchase purchase : inventory) {
                            inventoryJSON += purchase.getOriginalJson() + ",";
                        }
                        inventoryJSON = inventoryJSON.substring(0, inventoryJSON.length() - 1);
                    }
                    inventoryJSON += "]";

                    for (Iterator<DeferredProductData> it = deferredProducts.iterator(); it.hasNext(); ) {
                        DeferredProductData data = it.next();
                        if (data.productId.equals("restore-all-purchases")) {
                            executerCodeJs(data.callback + "(" + inventoryJSON + ")");
                            it.remove();
                        }
                    }
                }

                @Override
                public void onConsumeFinished(String token, int result) {

                }

                @Override
                public void errorBuyItem(int responseCode) {
                    // Drops the most recently added pending request whatever its product id,
                    // without calling its callback. It expects at least one entry in the list.
                    DeferredProductData dataToSend = deferredProducts.get(deferredProducts.size() - 1);
                    deferredProducts.remove(dataToSend);
                }

                @Override
                public void onDetailsRetrieved(SkuDetails details) {
                    System.out.println(details);
                    // Builds a JavaScript object literal such as {id: 'p1', price: '1,99 €', ...}.
                    // Null details give "{}", and then no entry matches, so every pending request
                    // stays queued.
                    String skuDetailsJSON = "{";
                    if (details != null) {
                        skuDetailsJSON = skuDetailsJSON + "id: '" + details.getSku() + "',";
                        skuDetailsJSON = skuDetailsJSON + "price: '" + details.getPrice() + "',";
                        skuDetailsJSON = skuDetailsJSON + "priceCurrencyCode: '" + details.getPriceCurrencyCode() + "',";
                        skuDetailsJSON = skuDetailsJSON + "introductoryPrice: '" + details.getIntroductoryPrice() + "'";
                    }
                    skuDetailsJSON = skuDetailsJSON + "}";
                    for (Iterator<DeferredProductData> it = deferredProducts.iterator(); it.hasNext(); ) {
                        DeferredProductData data = it.next();
                        if (details != null && data.productId.equals(details.getSku())) {
                            executerCodeJs(data.callback + "(" + skuDetailsJSON + ")");
                            it.remove();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void purchaseProduct(String productID, String callback) {
            // The request is queued before the flow starts, so onItemPurchased can find the
            // callback, which receives the purchase token.
            DeferredProductData productData = new DeferredProductData(productID, callback);
            deferredProducts.add(productData);
            billingManager.initiatePurchaseFlow(productID, null, "inapp");
        }

        @JavascriptInterface
        public void restoreProducts(String callback) {
            // The sentinel id routes the inventory array from onItemsRestored to this callback.
            DeferredProductData productData = new DeferredProductData("restore-all-purchases", callback);
            deferredProducts.add(productData);
            billingManager.restorePurchases();
        }

        @JavascriptInterface
        public void retrieveProductDetails(String productID, String callback) {
            System.out.println(productID);
            List<String> list = new ArrayList<>();
            list.add(productID);
            // Queued under the product id, so onDetailsRetrieved can match it by the SKU it
            // returns.
            DeferredProductData productData = new DeferredProductData(productID, callback);
            deferredProducts.add(productData);
            billingManager.getItemsPrice(list);
        }

        @JavascriptInterface
        public void consumeProduct(final String purchaseToken) {
            // Consumption goes through billingManager, and any exception is ignored so that the
            // acknowledgement below still runs.
            try {
                billingManager.consumeAsync(purchaseToken);
            } catch (Exception e) {

            }

            // Acknowledge the purchase through a separate billing client
            try {
                // A separate client is built and connected only to acknowledge the token. Its
                // purchase updates and the acknowledgement result are both ignored.
                final BillingClient mBillingClient = BillingClient
                        .newBuilder(activity)
                        .enablePendingPurchases()
                        .setListener(new PurchasesUpdatedListener() {
                            @Override
                            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                                int responseCode = billingResult.getResponseCode();
                            }
                        }).build();

                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
                        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        };
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            } catch (Exception e) {
                e.getMessage();
            }
        }

        //endregion
    }

    /**
     * Receives the events the host activity forwards: finishing, back presses, page loads, pause,
     * resume and activity results.
     */
    public class ActivityListenerImpl implements ActivityListener {
        @Override
        public void onFinish() {
            // The GPS service is stopped before the pages get native_onQuit, and then System.exit
            // ends the whole process.
            try {
                gps.arreterService();
            } catch (Exception e) {
            }
            executerCodeJs("native_onQuit()", webModule);
            executerCodeJs("native_onQuit()", web);
            executerCodeJs("native_onQuit()", webLeft);
            stats.envoieStat(Devices.isStringTablette(activity), StatistiquesManager.STATS_QUITTER);
            System.exit(0);
        }

        @Override
        public void onBack() {
            // A back press first closes any open drawer, then goes to the module page if one is
            // open, and otherwise to the current page. The pages decide what back means.
            if (menuContainer.isDrawerOpen(Gravity.START) || menuContainer.isDrawerOpen(Gravity.END)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.closeDrawers();
                    }
                });
            } else if (isModuleOpen) {
                executerCodeJs("native_onBack();", webModule);
            } else {
                executerCodeJs("native_onBack();");
            }


        }

        @Override
        public void onWebViewLoaded(WebView wv, String url) {
            // Each load of the main page receives setPath with Data.currentFolder; the start-up
            // push code runs 3 seconds later.
            if (wv.getId() == web.getId()) {
                Log.i(TAG, "Webview principale chagée");
                executerCodeJs("setPath('" + Data.currentFolder + "')", web);
                if (jsCodeStartPush != null && !jsCodeStartPush.isEmpty()) {
                    executerCodeJs("setTimeout( function(){" + jsCodeStartPush + "}, 3000 );/*Fait en java*/");
                }
            } else {
                // Any view other than the main one is handled here as the module view.
                Log.i(TAG, "Webview module chagée");
                // This runs only while no module is open or one is opening, so later page changes
                // inside an open module do not replay the fade-in or the resume/pause pair.
                if (!isModuleOpen || isModuleOpening) {
                    webModule.setVisibility(View.VISIBLE);
                    webModule.startAnimation(animIn);
                    isModuleOpen = true;
                    isModuleOpening = false;
                    executerCodeJs("native_onResume()", webModule);
                    executerCodeJs("native_onPause()", web);
                }
            }
        }

        @Override
        public void onPause() {
            // Clearing isRunning makes showMessage defer its dialogs and allows
            // envoyerNotification to post.
            isRunning = false;
            gps.disable();
            executerCodeJs("native_onPause()", webModule);
            executerCodeJs("native_onPause()", web);
            executerCodeJs("native_onPause()", webLeft);
            stats.envoieStat(Devices.isStringTablette(activity), "Application Mise en Arrière Plan");
        }

        @Override
        public void onResume() {
            // isRunning is set before the replay below, so the replayed showMessage displays at
            // once instead of deferring itself again.
            isRunning = true;
            gps.enable();
            executerCodeJs("native_onResume()", webModule);
            executerCodeJs("native_onResume()", web);
            executerCodeJs("native_onResume()", webLeft);

            if(popupEnAttente != null){
                if(popupEnAttente.length==3){
                    interfaceWeb.showMessage(popupEnAttente[0], popupEnAttente[1], popupEnAttente[2]);
                } else if(popupEnAttente.length==4){
                    interfaceWeb.showConfirm(popupEnAttente[0], popupEnAttente[1], popupEnAttente[2], popupEnAttente[3]);
                }
                // The slot is cleared after the replay, so a deferred popup is shown only once.
                popupEnAttente = null;
            }
            stats.envoieStat(Devices.isStringTablette(activity), StatistiquesManager.STATS_PREMIER_PLAN);
        }

        @Override
        public void onSrartWithParams(Bundle bundle) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the scanner request is handled; any other request code or a non-success result
            // is ignored.
            if (requestCode == Data.ID_APP_QRCODE) {
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data != null) {
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        Log.d(TAG, "QRcode détecté : " + barcode.displayValue);
                        if (!callbackQRcode.isEmpty()) {
                            executerCodeJs(callbackQRcode + "(" + JSONObject.quote(barcode.displayValue).replace("%", "\\u0025") + ")");
                        } else {
                            Log.i(TAG, "Aucune callback n'est définie");
                        }
                    } else {
                        Log.d(TAG, "Aucun Qrcode n'a été détecté");
                    }
                }
            }
        }

    }

    /**
     * Both callbacks are empty, so token changes and incoming push messages cause no action in
     * this class.
     */
    public class PushListenerImpl implements PushListener {
        @Override
        public void onTokenChanged(String token) {

        }

        @Override
        public void onMessagereceved(DataPush data) {

        }
    }

    public class DownloadListenerImpl implements DownloadManager.DownloadManagerListener {

        /**
         * Also called directly by download() for cached files, so the renaming and unpacking below
         * run for those as well.
         */
        @Override
        public void onFileDownloaded(boolean complete, FileDownload fd) {
            String newFileURI = fd.getFolderPath() + fd.getFileName();
            if (complete) {
                boolean fichierValide = true;
                // The target name is the id plus ".zip", or the id alone when it already contains
                // a dot. Example: id "m1" becomes currentFolder + "m1.zip", and id "m1.zip" keeps
                // that name.
                File tmpFile = new File(newFileURI), newFile = new File(Data.currentFolder + fd.getId() + ".zip");
                if (fd.getId().contains(".")) {
                    newFile = new File(Data.currentFolder + fd.getId());
                }
                // An empty id, or a target equal to the downloaded path, keeps the file where it
                // is. Otherwise any existing target is removed first and the file is renamed.
                if (!fd.getId().isEmpty() && !newFile.getAbsolutePath().equals(tmpFile.getAbsolutePath())) {
                    if (newFile.exists()) newFile.delete();
                    fichierValide = tmpFile.renameTo(newFile);
                    tmpFile = newFile;
                    newFileURI = newFile.getAbsolutePath();
                }
                if (fd.getFileName().endsWith(".zip")) {
                    // The unpack folder is named after the id, with a ".zip" suffix stripped.
                    // Example: id "m1.zip" gives folder "m1", and any old copy is deleted before
                    // unpacking.
                    File file = new File(Data.currentFolder + fd.getId());
                    if (fd.getId().contains(".zip")) {
                        String nom = fd.getId().substring(0, fd.getId().indexOf(".zip"));
                        file = new File(Data.currentFolder + nom);
                    }
                    if (file.exists()) deleteFolder(file);
                    if (fichierValide) {
                        String resultat = "";
                        try {
                            resultat = Dezippeur.unZip(tmpFile.getAbsolutePath());
                        } catch (Dezippeur.UnziperException e) {
                            e.printStackTrace();
                        }
                        // The archive is deleted whether or not unpacking worked. On failure the
                        // reported path becomes the expected folder and complete turns false.
                        tmpFile.delete();
                        if (resultat.isEmpty()) {
                            Log.e(TAG, "Impossible de dézipper le fichier " + fd.getFileName());
                            newFileURI = Data.currentFolder + fd.getId();
                            complete = false;
                        }
                    } else {
                        Log.e(TAG, "Une erreur est survenue, impossible de renommer le fichier");
                        complete = false;
                    }
                }
            }

            if (fd.getCallbackEnd() != null && !fd.getCallbackEnd().isEmpty()) {
                // The page receives (complete, "path"). The path is either the final file or
                // folder, or the downloaded location when nothing was moved.
                executerCodeJs(fd.getCallbackEnd() + "(" + complete + ", \"" + newFileURI + "\")");
            }
        }

        @Override
        public void onDownloadProgressChange(FileDownload fd, int progress) {
            if (fd.getCallbackChange() != null && !fd.getCallbackChange().isEmpty()) {
                // Both the id and the progress value reach the page as strings.
                executerCodeJs(fd.getCallbackChange() + "( \"" + fd.getId() + "\", \"" + progress + "\")");

            }
        }


    }

    public class GpsListenerImpl implements GpsListener {
        @Override
        public void onPositionChanged(double latitude, double longitude, float precision) {
            // Each fix goes to both the main page and the module page, whatever the module state;
            // the menu page gets no positions.
            executerCodeJs("native_onLocationChanged( " + latitude + ", " + longitude + ", " + precision + ")", web);
            executerCodeJs("native_onLocationChanged( " + latitude + ", " + longitude + ", " + precision + ")", webModule);
        }
    }

    /**
     * Translates player events into the shared audioCallback codes: 1 on start, 2 on end, -1 on
     * error.
     */
    public class AudioListenerImpl implements AudioPlayerListener {
        @Override
        public void onAudioStart(final MediaPlayer mp, String localisation) {
            Log.i(TAG, "Lecture de " + localisation);
            if (!audioCallback.isEmpty()) {
                executerCodeJs(audioCallback + "( 1 );");
            }
        }

        @Override
        public void onAudioEnd(MediaPlayer mp, String localisation) {
            Log.i(TAG, "Arret de " + localisation);
            if (!audioCallback.isEmpty()) {
                executerCodeJs(audioCallback + "( 2 );");
            }
        }

        @Override
        public void onError(MediaPlayer mp, int what, int extra, String localisation) {
            Log.e(TAG, "Impossible de lire ce fichier audio");
            if (!audioCallback.isEmpty()) {
                executerCodeJs(audioCallback + "( -1 );");
            }
        }

        /**
         * Pause and resume are only logged; the page's audio callback is not called for them.
         */
        @Override
        public void onAudioPause(String localisation) {
            Log.i(TAG, "Pause de " + localisation);
        }

        @Override
        public void onAudioResume(String localisation) {
            Log.i(TAG, "Resume de " + localisation);
        }
    }

}
