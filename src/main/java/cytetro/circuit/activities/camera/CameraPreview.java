/*
 * A SurfaceView that shows the back camera's preview. Opening the camera and creating the surface
 * can happen in either order. Both paths call afficher, which starts the preview only when the
 * camera is open and surfacePrete is true, so whichever comes second starts it. fermer detaches
 * any frame callback, stops the preview and releases the camera, and it does nothing when no
 * camera is open.
 */
package cytetro.circuit.activities.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Aperçu de la caméra, pour CameraActivity et BarcodeCaptureActivity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private Camera camera;
    /**
     * Set by the surface callbacks, so a preview is never started on a surface that does not exist
     * yet.
     */
    private boolean surfacePrete = false;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Ouvre la caméra ; l'aperçu démarre dès que la surface est prête.
     */
    public Camera ouvrir() {
        camera = Camera.open();
        orienter();
        afficher();
        return camera;
    }

    public void fermer() {
        if (camera != null) {
            // The frame callback is cleared first, so frames stop reaching a listener such as
            // BarcodeCaptureActivity before the camera is let go.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Tourne l'aperçu selon l'orientation de la caméra arrière et la rotation de l'écran,
     * comme le calcule la documentation de Camera.setDisplayOrientation.
     */
    private void orienter() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first back-facing camera found is used, and with none the display orientation
        // is left unchanged. Example: a sensor at 90 with the screen turned once (90 degrees)
        // gives (90 - 90 + 360) % 360 = 0.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // Surface.ROTATION_0 à ROTATION_270 valent 0 à 3 : un quart de tour chacun.
                int degres = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
                camera.setDisplayOrientation((info.orientation - degres + 360) % 360);
                return;
            }
        }
    }

    private void afficher() {
        if (camera != null && surfacePrete) {
            try {
                camera.setPreviewDisplay(getHolder());
                camera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "Impossible d'afficher l'aperçu", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfacePrete = true;
        afficher();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfacePrete = false;
    }
}
