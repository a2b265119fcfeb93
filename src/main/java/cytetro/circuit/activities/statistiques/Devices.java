/*
 * Classifies the device as tablet or phone from the radio type that TelephonyManager reports.
 * isTablette gives a boolean and isStringTablette gives the matching label, and both use the same
 * three-way test.
 */
package cytetro.circuit.activities.statistiques;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Devices {

    private static final String TABLETTE = "TABLETTE";
    private static final String TELEPHONE = "TELEPHONE";


    public static boolean isTablette(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a device with no telephony radio (PHONE_TYPE_NONE) counts as a tablet; GSM and
        // every other type, such as CDMA, fall through to the phone result.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // pour TABLETTE
            return true;
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {


            // avec telephone complet
            return false;

        } else {
            return false;

        }

    }


    public static String isStringTablette(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Same test as isTablette, returning the TABLETTE or TELEPHONE label.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // pour TABLETTE
            return TABLETTE;
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {


            // avec telephone complet
            return TELEPHONE;

        } else {
            return TELEPHONE;

        }

    }
}
