/*
 * Drives a barcode scan end to end under Robolectric. The page opens a plugin URL, the scanner is
 * built from the intent MainActivity started, and frames are fed through the shadow camera. The
 * scanner's result is then handed back to MainActivity to check the script the page receives.
 * Further tests cover cancelling, a scan URL with null params, the prompt override and a scanner
 * started without camera permission.
 */
package co.median.android.plugins.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import app.barcode.BarcodePlugin;
import app.barcode.ScannerStringIds;
import app.main.MainActivity;
import app.main.Page;
import app.main.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static GNCaptureActivity startScanner(Intent intent) {
        // Granting before building lets onResume find the permission and open the camera, so
        // scanner.camera is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(GNCaptureActivity.class, intent).setup().get();
    }

    /**
     * A 640x480 NV21 preview frame whose luminance shows the text as a QR code.
     */
    private static byte[] qrFrame(String text) throws Exception {
        // The code fills the left 480x480 square; the other 160 columns stay white.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        // NV21 size: 640*480 luminance bytes plus half as many for chroma, 460800 in all; only the
        // luminance part is written.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark modules become 0 (black), and light modules and the right margin become 255
                // (white).
                frame[y * 640 + x] = (byte) (x < 480 && code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private static String prompt(Activity scanner) {
        return ((TextView) scanner.findViewById(R.id.prompt)).getText().toString();
    }

    @Test
    public void scanSendsTheFirstCodeAndItsFormatToThePage() throws Exception {
        assertTrue(Page.open(main, "plugin://barcode/scan?callback=scanned"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        GNCaptureActivity scanner = startScanner(started.intent);

        // A uniformly black frame holds no code and must leave the scanner running.
        shadowOf(scanner.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(scanner.isFinishing());
        shadowOf(scanner.camera).invokePreviewCallback(qrFrame("ticket-42"));
        assertTrue(scanner.isFinishing());

        // The two activities were built separately, so the scanner's result code and intent are
        // handed to main explicitly.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The page gets success, the decoded text and the format name that the scanner put in its
        // result.
        assertEquals("scanned({\"success\":true,\"code\":\"ticket-42\",\"type\":\"QR_CODE\"})", Page.lastScript(main));
    }

    @Test
    public void backingOutOfTheScannerSendsNothing() {
        Page.open(main, "plugin://barcode/scan?callback=scanned");
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancel with no data must run no script.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertNull(Page.lastScript(main));
    }

    @Test
    public void scanWithoutParamsStillStartsTheScanner() {
        // Calls the plugin directly with null params, which MainActivity never passes, so that
        // path is covered.
        assertTrue(new BarcodePlugin().handleUrl(main, Uri.parse("plugin://barcode/scan"), null));
        assertEquals(GNCaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void setPromptShowsOnTheNextScannerAndTheDefaultWithoutIt() {
        // One intent serves both scanners; the prompt comes from BarcodePlugin's static
        // promptText, not from the intent.
        Intent scan = new Intent(main, GNCaptureActivity.class);
        assertTrue(Page.open(main, "plugin://barcode/setPrompt?prompt=Scan%20the%20ticket"));
        assertEquals("Scan the ticket", prompt(startScanner(scan)));
        // setPrompt without a prompt parameter clears the override, so the default string shows.
        Page.open(main, "plugin://barcode/setPrompt");
        assertEquals(main.getString(ScannerStringIds.barcodeStringId), prompt(startScanner(scan)));
    }

    @Test
    public void scannerWithoutTheCameraPermissionAsksForItAndOpensNoCamera() {
        // No permission is granted here, so onCreate asks for CAMERA and onResume never opens the
        // camera.
        GNCaptureActivity scanner = Robolectric.buildActivity(GNCaptureActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        assertNull(scanner.camera);
    }
}
