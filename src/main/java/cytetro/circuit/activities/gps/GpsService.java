/*
 * Its only work is to post a notification and call startForeground under id 1. That is what lets
 * the process keep receiving positions while the visit's activity is paused.
 */
package cytetro.circuit.activities.gps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cytetro.circuit.activities.R;

/**
 * Service au premier plan démarré par Gps.demarrerService : il garde l'application active pour que
 * les positions continuent d'arriver quand l'activité est en pause.
 */
public class GpsService extends Service {

    public static final String CANAL = "foregroundService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8 (API 26), and on those versions a
        // notification must name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(CANAL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(canal);
        }
        startForeground(1, new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // The system does not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }
}
