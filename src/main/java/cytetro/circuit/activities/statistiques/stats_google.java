/*
 * Holds the ANDROID platform label and exposes start and stop hooks that take an event title and
 * statistics text.
 */
package cytetro.circuit.activities.statistiques;

import android.content.Context;

public class stats_google {

    private static final String TYPE_OS_DEVICE = "ANDROID";

    Context context;

    public stats_google(Context context) {
    }


    public void googleAnalitic_start(String title, String statistiques) {
    }

    public void googleAnalitic_stop(String title, String statistiques) {
    }

}
