/*
 * Wraps the LocationManager's GPS updates for one activity and forwards each fix to the
 * GpsListener as latitude, longitude and accuracy. enable subscribes only when fine location
 * permission is granted. disable unsubscribes unless demarrerService has flagged the foreground
 * service as running, so positions keep coming while the activity is paused. arreterService only
 * stops the service and clears the flag, and updates end at the next disable.
 */
package cytetro.circuit.activities.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Suit la position du GPS et la transmet au GpsListener. Pendant une visite guidée, GpsService
 * garde l'application au premier plan et les positions continuent d'arriver en pause.
 */
public class Gps implements LocationListener {

    private Activity activity;
    private LocationManager locationManager;
    private GpsListener listener;
    /**
     * True between demarrerService and arreterService, and read only by disable.
     */
    private boolean serviceDemarre = false;

    public Gps(Activity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setGpsListener(GpsListener listener) {
        this.listener = listener;
    }

    public boolean isAuthorized() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public void enable() {
        if (isAuthorized()) {
            // Asks for at least 1000 ms between fixes and sets no minimum distance. Without the
            // permission, the call is skipped with no error.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    /**
     * Arrête les mises à jour, sauf pendant que le service tourne.
     */
    public void disable() {
        if (!serviceDemarre) {
            locationManager.removeUpdates(this);
        }
    }

    public void demarrerService() {
        ContextCompat.startForegroundService(activity, new Intent(activity, GpsService.class));
        serviceDemarre = true;
        enable();
    }

    public void arreterService() {
        activity.stopService(new Intent(activity, GpsService.class));
        // Updates are not removed here. A later disable, now allowed, stops them.
        serviceDemarre = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // With no listener set, fixes are dropped.
        if (listener != null) {
            listener.onPositionChanged(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }

    // Abstraites avant Android 11 (API 30) : sans elles, ces appels plantent sur ces versions.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
