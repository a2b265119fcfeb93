/*
 * Starts phone calls for the activity and logs call-state changes as a PhoneStateListener. A
 * single shared instance keeps the first activity it was given.
 */
package cytetro.circuit.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

/**
 * Classe permettant la gestion des appels téléphoniques.
 */
@SuppressLint("NewApi")
public class Telephone extends PhoneStateListener {

	public static final String TAG = "Telephone";
	private Activity activity;

	/**
	 * Created lazily by getInstace; later calls return it and ignore their activity argument.
	 */
	private static Telephone instance;

	private Telephone(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Retourne une instance de la classe.
	 * @param a l'activité principale
	 * @return l'instance unique
	 */
	public static Telephone getInstace(Activity a) {
		if(instance == null) {
			instance = new Telephone(a);
		}
		return instance;
	}

	/**
	 * Lance un appel téléphonique
	 * @param num
	 * 			le numéro de téléphone du destinataire
	 */
	public void appeler(String num) {
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + num));

		// requestPermissions returns before the user answers, so the second check only passes when
		// CALL_PHONE was already granted, and only then is the call started.
		int result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 1);
		}

		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			activity.startActivity(intent);
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (TelephonyManager.CALL_STATE_RINGING == state) {
            // phone ringing
        	Log.i(TAG, "RINGING, numéro: " + incomingNumber);
        }

        if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
            // active
            Log.i(TAG, "OFFHOOK");
        }

        // Each state is logged separately before the parent class handles the change.
        if (TelephonyManager.CALL_STATE_IDLE == state) {
        	Log.i(TAG, "IDLE");
        }
        super.onCallStateChanged(state, incomingNumber);
	}
}
