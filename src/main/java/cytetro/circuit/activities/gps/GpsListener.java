package cytetro.circuit.activities.gps;

/**
 * Reçoit les positions données par Gps.
 */
public interface GpsListener {

    /**
     * @param precision précision de la position, en mètres
     */
    void onPositionChanged(double latitude, double longitude, float precision);
}
