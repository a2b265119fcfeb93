/*
 * Holds the key-value data of a received push message, kept as given.
 */
package cytetro.circuit.activities.push;

import java.util.Map;

/**
 * Données d'un message push reçu.
 */
public class DataPush {

    private Map<String, String> donnees;

    public DataPush(Map<String, String> donnees) {
        this.donnees = donnees;
    }
}
