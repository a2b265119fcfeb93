/*
 * Holds the event labels used for usage statistics and the Context they are sent from, with
 * envoieStat taking an event title and its statistics text. Both the constructor and envoieStat
 * branch on the ACTIVER_STATS_GOOGLE switch.
 */
package cytetro.circuit.activities.statistiques;

import android.content.Context;

public class StatistiquesManager {
	
	// STATISTIQUES
	
	public static final String STATS_DEMARRER = "Application Démarrée";
	public static final String STATS_PREMIER_PLAN = "Application mise au premier plan";
	public static final String STATS_PUSH = "Application ouverte avec la réception d'un push";
	public static final String STATS_ARRIERE_PLAN = "Application Mise en Arriére Plan";
	public static final String STATS_QUITTER = "Application Quittée";
	/**
	 * These two labels end with a space, so text appended after them stays separated.
	 */
	public static final String STATS_OUVERTURE_SITE_WEB = "Ouverture du site web ";
	public static final String STATS_OUVERTURE_MODULE = "Ouverture module ";
	/**
	 * Static final constant, so the checks on it in the constructor and envoieStat always take the
	 * same branch.
	 */
	private static final Boolean ACTIVER_STATS_GOOGLE = true;

	private static final Boolean ACTIVER_STATS_ESTAT = false;

	Context context;
	stats_google statsGoogle;

	public StatistiquesManager(Context context) {
		this.context = context;
		
		if (ACTIVER_STATS_GOOGLE) {

		}
	}
	
	public void envoieStat(String title, String statistiques){
		
		if (ACTIVER_STATS_GOOGLE) {

		}
		
	}

}
