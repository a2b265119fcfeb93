/*
 * Receives a new installation token and each incoming push message.
 */
package cytetro.circuit.activities.push;

/**
 * Reçoit ce que le service de push envoie à PushManager.
 */
public interface PushListener {

    void onTokenChanged(String token);

    void onMessagereceved(DataPush data);
}
