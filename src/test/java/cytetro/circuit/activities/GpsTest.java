/*
 * Checks how locations, the GPS service, the screen and notifications reach the web pages, using
 * Robolectric shadows to feed a fix and to inspect started services, notifications and wake locks.
 * A fix at 48.85, 2.35 with accuracy 5 must arrive as exactly one native_onLocationChanged call.
 * Tests therefore count that exact string to tell whether a fix got through.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import cytetro.circuit.activities.gps.GpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

public class GpsTest extends AppTest {

    private static final String POSITION = "native_onLocationChanged( 48.85, 2.35, 5.0)";

    /**
     * Feeds one fix and returns the running total of matching calls on the main page. A total
     * equal to the previous one means the fix was dropped.
     */
    private int positions(LocationManager gps) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setAccuracy(5f);
        shadowOf(gps).simulateLocation(location);
        return (int) loaded(webMain).stream().filter(POSITION::equals).count();
    }

    @Test
    public void positionsReachThePagesAndGoOnWhilePausedOnlyWhileTheServiceRuns() {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, positions(gps));
        assertTrue(loaded(webModule).contains(POSITION));

        // reactiverVeille stops GpsService and clears the keep-screen-on flag, and
        // desactiverVeille does the reverse. Ending on desactiverVeille leaves the service running
        // during pause, so the fix sent while paused counts and the total goes from 1 to 2.
        bridge.reactiverVeille();
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bridge.desactiverVeille();
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        assertEquals(2, positions(gps));

        controller.resume();
        // With the service stopped again before the pause, the fix sent while paused is not passed
        // on and the total stays at 2.
        bridge.reactiverVeille();
        controller.pause();
        assertEquals(2, positions(gps));
    }

    @Test
    public void theServiceRunsInTheForegroundOnItsChannel() {
        // A start command with flags 0 and start id 1 puts the service in the foreground. Its
        // notification must use the foregroundService channel, and that channel must be
        // registered.
        GpsService service = Robolectric.buildService(GpsService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("foregroundService", notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("foregroundService"));
    }

    @Test
    public void theMainPageIsToldWhenGpsIsOff() throws Exception {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before start. The test then waits 3.3 seconds of real time, not looper time,
        // before it expects native_onGPSDisabled on the main page.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        Thread.sleep(3300);
        assertTrue(loaded(webMain).contains("native_onGPSDisabled()"));
    }

    @Test
    public void aNotificationIsPostedAndTheScreenWakesOnlyWhilePaused() {
        start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The screen is reported off. While the activity is resumed, envoyerNotification posts
        // nothing and takes no wake lock.
        shadowOf(power).setIsInteractive(false);
        bridge.envoyerNotification("Arrêt 2");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Once the activity is paused, the notification carries the fixed title and the given
        // text, and a wake lock is held. Moving the main looper on 16 seconds shows the lock is
        // let go on a timer rather than held until resume.
        controller.pause();
        bridge.envoyerNotification("Arrêt 2");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Visite guidée", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Arrêt 2", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
