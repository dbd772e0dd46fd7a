/*
 * Connects "barcode" URLs to a camera scanner. onActivityCreate registers a scan launcher whose
 * result goes to sendScanResult, and handleUrl either starts a scan or stores prompt text. The
 * launcher is created in onActivityCreate, so that call must come before any /scan URL is handled.
 * The callback id and prompt are static, so they are shared by all instances and activities.
 */
package app.barcode;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import co.median.android.plugins.barcode.GNCaptureActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.CallbackActivity;
import plugin.PluginBase;
import plugin.PluginResults;

public class BarcodePlugin extends PluginBase {
    private static final String TAG = "BarcodePlugin";
    /**
     * Replaced on each activity creation, so scans always launch through the launcher of the most
     * recently created activity.
     */
    private static ActivityResultLauncher<ScanOptions> scannerLauncher;
    public static String promptText = "";
    /**
     * Each /scan request overwrites this, so when two scans start before a result arrives, only
     * the latest callback id is answered.
     */
    private static String callbackId;

    /**
     * Sends nothing unless a scan asked for a callback and the result carries a code.
     */
    private static void sendScanResult(Activity activity, ScanIntentResult scanResult) {
        if (callbackId != null) {
            if (scanResult.getContents() != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("success", true);
                    result.put("code", scanResult.getContents());
                    // For a scanned EAN-13 code the reply looks like
                    // {"success":true,"code":"12345","type":"EAN_13"}.
                    result.put("type", scanResult.getFormatName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String script = PluginResults.createJsCallback(callbackId, result);
                // The activity must implement CallbackActivity, or this cast throws
                // ClassCastException.
                PluginCallbacks.sendCallback(((CallbackActivity) activity).getCallbackReceiver(), script);
            }
        }
    }

    @Override
    public void onActivityCreate(Activity activity, boolean isActivityRecreate) {
        super.onActivityCreate(activity, isActivityRecreate);
        // ComponentActivity accepts result registrations only before the activity starts, which is
        // why this happens here and not when a scan is requested.
        scannerLauncher = ((ComponentActivity) activity).registerForActivityResult(new ScanContract(),
                result -> sendScanResult(activity, result));
    }

    @Override
    public boolean handleUrl(Activity activity, Uri uri, JSONObject params) {
        if (!"barcode".equals(uri.getHost())) {
            return false;
        }
        if ("/scan".equals(uri.getPath())) {
            Log.d(TAG, "Starting custom barcode scanner activity");
            // Without params or a "callback" the id stays null, so the result is sent nowhere.
            callbackId = params == null ? null : params.optString("callback", null);
            ScanOptions options = new ScanOptions();
            options.setCaptureActivity(GNCaptureActivity.class);
            scannerLauncher.launch(options);
            return true;
        }
        // Any other path, and /setPrompt without params, reports the URL as not handled.
        if (!"/setPrompt".equals(uri.getPath()) || params == null) {
            return false;
        }
        // A missing prompt key resets the text to empty instead of keeping the previous prompt.
        promptText = params.optString("prompt", "");
        return true;
    }
}
