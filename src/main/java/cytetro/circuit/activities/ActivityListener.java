/*
 * Defines the callbacks through which the main activity forwards its lifecycle, back key, activity
 * results and WebView page loads to a listener. The activity obtains that listener from its
 * controller and calls it from the matching Android callbacks.
 */
package cytetro.circuit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Interface pour réagir au cycle de vie de l'activité.
 */
public interface ActivityListener {

    /**
     * Lancer avec des paramètres spécifiques
     * @param b extras
     */
    void onSrartWithParams(Bundle b);

    /**
     * Lorsque l'activité passe en pause.
     */
    void onPause();

    /**
     * Lorsque l'activité est relancée.
     */
    void onResume();

    /**
     * Called from the activity's onDestroy, after the framework's own teardown, when a controller
     * exists.
     */
    void onFinish();

    /**
     * Lorsque l'on clic sur le bouton retour.
     */
    void onBack();

    /**
     * Lorsqu'on reçoit un résultat.
     * @param requestCode code de requête
     * @param resultCode code de résultat
     * @param data données
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Lorsque le chargement de la webview de l'activité est terminée.
     * @param url url
     * @param wv webview
     */
    void onWebViewLoaded(WebView wv, String url);
}
