/*
 * Scans codes from live camera frames. On resume, with camera permission, it opens the
 * CameraPreview and applies the focus and flash asked for in the intent extras when the camera
 * supports them. It then registers itself for preview frames. Each frame is handed to ZXing, and
 * the first decoded text is returned in a Barcode before the activity finishes. A refused
 * permission finishes it with no result set.
 */
package cytetro.circuit.activities.qrcode.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

import cytetro.circuit.activities.camera.CameraPreview;

/**
 * Lit un QR code dans l'aperçu de la caméra et le renvoie (extra "Barcode") avec le code
 * CommonStatusCodes.SUCCESS.
 */
public class BarcodeCaptureActivity extends Activity implements Camera.PreviewCallback {

    /**
     * Intent extra keys read in onResume, both defaulting to false.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    private CameraPreview preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code with no attributes and used as the whole content view.
        preview = new CameraPreview(this, null);
        setContentView(preview);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Camera camera = preview.ouvrir();
            Camera.Parameters parametres = camera.getParameters();
            List<String> modesFocus = parametres.getSupportedFocusModes();
            // Continuous picture focus is set only when asked for and listed as supported;
            // otherwise the camera keeps its default mode.
            if (getIntent().getBooleanExtra(AutoFocus, false) && modesFocus != null
                    && modesFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parametres.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            List<String> modesFlash = parametres.getSupportedFlashModes();
            // The chosen mode, torch or off, is applied only if the camera lists it as supported.
            String flash = getIntent().getBooleanExtra(UseFlash, false) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modesFlash != null && modesFlash.contains(flash)) {
                parametres.setFlashMode(flash);
            }
            camera.setParameters(parametres);
            camera.setPreviewCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.fermer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted. Either that or a refusal closes the
        // screen.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    /**
     * Cherche un code dans l'image (NV21) ; au premier trouvé, le renvoie et ferme l'écran.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size taille = camera.getParameters().getPreviewSize();
        // Reads only the luminance plane, over the whole preview size, from offset 0,0 and without
        // a horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, taille.width, taille.height, 0, 0, taille.width, taille.height, false);
        try {
            Result resultat = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Frames are stopped before finishing, so a later frame cannot return a second result.
            camera.setPreviewCallback(null);
            Barcode barcode = new Barcode();
            barcode.displayValue = resultat.getText();
            // Both fields hold the same decoded text; the format and corner points are not copied.
            barcode.rawValue = resultat.getText();
            Intent donnees = new Intent();
            donnees.putExtra(BarcodeObject, barcode);
            setResult(CommonStatusCodes.SUCCESS, donnees);
            finish();
        } catch (NotFoundException e) {
            // aucun code dans cette image : on attend la suivante
        }
    }
}
