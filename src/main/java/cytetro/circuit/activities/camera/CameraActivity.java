/*
 * Shows the camera preview full screen under a transparent WebView. The WebView loads the page
 * given in the cameraScreenURL extra, with JavaScript and file access turned on. The camera opens
 * in onResume, and only once the permission is held. It is released in onPause, so it is free
 * while the screen is hidden.
 */
package cytetro.circuit.activities.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import cytetro.circuit.activities.R;

/**
 * Écran caméra : l'aperçu plein écran, avec par-dessus la page cameraScreenURL.
 */
public class CameraActivity extends Activity {

    private CameraPreview preview;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        preview = findViewById(R.id.cameraPreview);

        WebView web = findViewById(R.id.cameraWeb);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        web.loadUrl(getIntent().getStringExtra("cameraScreenURL"));

        // No result handler exists here. The permission dialog pauses the activity, so the
        // onResume that follows it opens the camera once access is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            preview.ouvrir();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.fermer();
    }
}
