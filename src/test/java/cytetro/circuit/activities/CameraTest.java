package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import cytetro.circuit.activities.camera.CameraActivity;
import cytetro.circuit.activities.camera.CameraPreview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Checks that openCamera starts CameraActivity with the given page, and that its preview runs
 * turned for a back camera mounted at 90 degrees.
 */
public class CameraTest extends AppTest {

    @Test
    public void openCameraShowsThePreviewUnderThePage() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With the screen at rotation 0, orienter computes (90 - 0 + 360) % 360 = 90, the value
        // asserted at the end.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The camera permission is granted, so CameraActivity opens the camera in onResume.
        start(Manifest.permission.CAMERA);
        bridge.openCamera("file:///data/visite/camera.html");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());

        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.cameraWeb);
        assertEquals("file:///data/visite/camera.html", loaded(web).get(0));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getAllowFileAccess());
        CameraPreview preview = screen.findViewById(R.id.cameraPreview);
        // The surface callback is called by hand, and afficher then starts the preview on the
        // camera opened during setup.
        preview.surfaceCreated(preview.getHolder());
        // The camera field is private, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Held upright (rotation 0), the back camera's image is turned as the sensor is.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
    }
}
