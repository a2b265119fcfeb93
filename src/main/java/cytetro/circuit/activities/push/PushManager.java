/*
 * A process-wide link to Firebase Messaging. getInstance lazily creates one shared object, and its
 * listener receives the installation token that getToken fetches asynchronously. subscribe and
 * unsubscribe add the installation to, or remove it from, a named topic without waiting for the
 * result or checking it.
 */
package cytetro.circuit.activities.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Lien avec le service de push : jeton de l'installation et abonnements aux thèmes (topics).
 */
public class PushManager {

    private static final String TAG = "PushManager";

    private static PushManager instance;

    private Context context;
    /**
     * Read when the token arrives, not when getToken is called, so a listener set in between still
     * receives it.
     */
    private PushListener listener;

    private PushManager() {
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(PushListener listener) {
        this.listener = listener;
    }

    /**
     * Demande le jeton de l'installation, transmis au listener.
     */
    public void getToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failure is only logged, and the listener hears nothing.
                if (!task.isSuccessful()) {
                    Log.e(TAG, "Impossible d'obtenir le jeton", task.getException());
                } else if (listener != null) {
                    listener.onTokenChanged(task.getResult());
                }
            }
        });
    }

    public void subscribe(String categorie) {
        FirebaseMessaging.getInstance().subscribeToTopic(categorie);
    }

    public void unsubscribe(String categorie) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(categorie);
    }
}
