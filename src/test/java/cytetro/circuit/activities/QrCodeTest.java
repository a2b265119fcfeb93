/*
 * Runs a QR scan end to end. scaneQRcode starts BarcodeCaptureActivity for request code 5, and
 * camera preview frames are fed to it by hand. The capture then finishes with the decoded Barcode,
 * and that result is handed back to MainActivity, which calls the named page callback with the
 * text as a JavaScript string.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cytetro.circuit.activities.qrcode.camera.BarcodeCaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class QrCodeTest extends AppTest {

    @Test
    public void aScannedCodeReachesThePageCallback() throws Exception {
        start(Manifest.permission.CAMERA);
        bridge.scaneQRcode("scanned");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        BarcodeCaptureActivity scan = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
        // The preview is the first child of the content area, and its camera field is read by
        // reflection so that frames can be pushed through it.
        Object preview = ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame of width × height luminance bytes plus half as much colour data. All bytes at
        // 255 make a blank white image, so nothing is found and the capture stays open.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scan.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("d'1h 100%", BarcodeFormat.QR_CODE, 300, 300);
        // The 300 by 300 code is drawn as black luminance at 170 across and 90 down, which fits
        // only if the preview is at least 470 by 390.
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) frame[(y + 90) * size.width + x + 170] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("d'1h 100%", ((Barcode) result.getParcelableExtra("Barcode")).displayValue);

        // Delivers the capture's result code and intent to MainActivity as the answer to the
        // request it started.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), result);
        // a string literal, its % escaped too, as a javascript: url is percent-decoded
        assertTrue(loaded(webMain).contains("scanned(\"d'1h 100\\u0025\")"));
    }
}
