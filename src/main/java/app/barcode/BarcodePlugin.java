package app.barcode;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.activity.ComponentActivity;

import co.median.android.plugins.barcode.GNCaptureActivity;

import n2.p_2;
import n2.q_2;
import n2.r_2;

import org.json.JSONException;
import org.json.JSONObject;

import y0.CallbackActivity;
import y0.PluginResults;

public class BarcodePlugin extends y0.PluginBase {
    private static final String TAG = "b";
    private static androidx.activity.result.b_2 scannerLauncher;
    public static String promptText = "";
    private static String callbackId;

    /**
     * Sends nothing unless a scan asked for a callback and the result carries a code.
     */
    private static void sendScanResult(Activity activity, q_2 scanResult) {
        if (callbackId != null) {
            if (scanResult.a() != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("success", true);
                    result.put("code", scanResult.a());
                    result.put("type", scanResult.b());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String script = PluginResults.createJsCallback(callbackId, result);
                // The activity must be a CallbackActivity, or this cast throws.
                PluginCallbacks.sendCallback(((CallbackActivity) activity).getCallbackReceiver(), script);
            }
        }
    }

    @Override // y0.PluginBase
    public void onActivityCreate(Activity activity, boolean isActivityRecreate) {
        super.onActivityCreate(activity, isActivityRecreate);
        // Registered again on every create, recreation included, so the launcher stays tied to the
        // current activity; /scan needs this to have run first.
        scannerLauncher = ((ComponentActivity) activity).I0(new p_2(), result -> sendScanResult(activity, (q_2) result));
    }

    @Override // y0.PluginBase
    public boolean handleUrl(Activity activity, Uri uri, JSONObject params) {
        if (!"barcode".equals(uri.getHost())) {
            return false;
        }
        if ("/scan".equals(uri.getPath())) {
            Log.d(TAG, "Starting custom barcode scanner activity");
            // Without params or a "callback" the id stays null, so the result is sent nowhere.
            callbackId = params == null ? null : params.optString("callback", null);
            r_2 options = new r_2();
            options.f(GNCaptureActivity.class);
            scannerLauncher.a(options);
            return true;
        }
        // A null params object leaves /setPrompt unhandled, returning false.
        if (!"/setPrompt".equals(uri.getPath()) || params == null) {
            return false;
        }
        // A missing "prompt" key resets the text to empty.
        promptText = params.optString("prompt", "");
        return true;
    }
}
