/*
 * Runs the barcode scanner screen: a camera preview behind a prompt, with each preview frame
 * decoded by ZXing until one holds a code. The camera opens in onResume only while the CAMERA
 * permission is granted and is released in onPause. The preview starts through startPreview once
 * both the camera and the surface exist, whichever arrives last. onPreviewFrame turns the frame's
 * luminance into a bitmap. On the first successful decode it unhooks itself and finishes with the
 * text and format name under ZXing's Intents.Scan result keys.
 */
package co.median.android.plugins.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import app.barcode.BarcodePlugin;
import app.barcode.ScannerLayoutIds;
import app.barcode.ScannerStringIds;
import app.main.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The scanner screen: shows the camera preview under the prompt, decodes preview frames and
 * finishes with the first code and its format.
 */
public class GNCaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "GNCaptureActivity";
    /**
     * One reader serves every frame; decode without hints tries all the formats the reader
     * supports.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Package-visible; it stays null until the permission is granted and the camera opens, and
     * again after onPause.
     */
    Camera camera;
    private Camera.Size previewSize;
    private SurfaceHolder surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ScannerLayoutIds.barcodeScanLayoutId);
        addContentView(getLayoutInflater().inflate(ScannerLayoutIds.barcodePromptLayoutId, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView prompt = findViewById(R.id.prompt);
        // An empty BarcodePlugin.promptText falls back to the default string resource; the value
        // read at creation is what this screen keeps showing.
        prompt.setText(BarcodePlugin.promptText.isEmpty() ?
                getString(ScannerStringIds.barcodeStringId) : BarcodePlugin.promptText);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    /**
     * Also runs when the permission dialog closes, so a grant opens the camera here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the callback before release keeps frames from arriving for a released camera;
        // nulling the field lets the next onResume open a fresh one.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        camera = Camera.open();
        // This preview size is taken as the size of every frame that onPreviewFrame gets.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated: whichever comes first returns here, and
        // the second starts the preview.
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview: ", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Forgetting the holder keeps startPreview from binding a destroyed surface; the camera
        // itself is released only in onPause.
        surface = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The first width*height bytes are read as luminance, as in the default NV21 preview
        // layout, uncropped (offset 0,0, full size) and unmirrored; a 640x480 frame uses its first
        // 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Unhooking before finish stops later frames from decoding again and setting a second
            // result.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent()
                    .putExtra(Intents.Scan.RESULT, result.getText())
                    .putExtra(Intents.Scan.RESULT_FORMAT, result.getBarcodeFormat().name()));
            finish();
        } catch (NotFoundException e) {
            // No code in this frame; wait for the next.
        }
    }
}
