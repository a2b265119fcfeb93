/*
 * Holds the asset URLs the WebViews load and a files-directory path that is filled in once the
 * main activity starts.
 */
package cytetro.circuit.activities;

import android.app.Activity;

public class Data {

	public static final String HTML_MAIN_PATH_DEDIEE = "file:///android_asset/html/appli/app.html";
	public static final String HTML_MAIN_PATH_MUTUALISE = "file:///android_asset/html/appli/app.html";
	public static final String HTML_LEFT_PATH = "file:///android_asset/menuGauche.html";
	public static final int ID_APP_QRCODE = 5;

	/**
	 * Stays null until init runs, which MainActivity.onCreate does first; it always ends with a
	 * slash so file names can be appended directly.
	 */
	public static String currentFolder;

	public static void init(Activity a){
		currentFolder = a.getFilesDir().getAbsolutePath() + "/";
	}
}
