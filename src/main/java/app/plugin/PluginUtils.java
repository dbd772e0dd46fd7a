/*
 * Helpers that build JavaScript callback calls with PluginResults and run them on an activity that
 * implements CallbackActivity, plus a JSON-to-map converter. The send methods do nothing when the
 * callback id is null or empty. They drop the message without error when the activity cannot run
 * JavaScript.
 */
package app.plugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.CallbackActivity;
import plugin.PluginResults;

public abstract class PluginUtils {
    /**
     * Raw-typed map where each value is read through getString, so {"a":"x","b":"y"} becomes {a=x,
     * b=y}. Being a HashMap, it does not keep the JSON key order.
     */
    public static Map toStringMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();
        Iterator<String> iterKeys = object.keys();
        while (iterKeys.hasNext()) {
            String key = iterKeys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    /**
     * Returns false and drops the message when the activity does not implement CallbackActivity.
     * The senders below ignore this result.
     */
    public static boolean sendCallbackMessage(Activity activity, String message) {
        if (activity instanceof CallbackActivity) {
            ((CallbackActivity) activity).runJavascript(message);
            return true;
        }
        return false;
    }

    /**
     * Here url is the callback name passed to createJsCallback, and a null or empty one sends
     * nothing.
     */
    public static void sendCallbackWithJson(Activity activity, String url, JSONObject params) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String message = PluginResults.createJsCallback(url, params);
        sendCallbackMessage(activity, message);
    }

    /**
     * Sends {"success":false,"error":error}. A JSONException while building it is logged, and
     * nothing is sent.
     */
    public static void sendErrorCallback(Activity activity, String callbackId, String error) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("error", error);
            String message = PluginResults.createJsCallback(callbackId, result);
            sendCallbackMessage(activity, message);
        } catch (JSONException e) {
            Log.e("PluginUtils", "sendErrorCallback: ", e);
        }
    }

    /**
     * Works like sendErrorCallback, but the payload is only {"success":true}.
     */
    public static void sendSuccessCallback(Activity activity, String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("success", true);
            String message = PluginResults.createJsCallback(callbackId, result);
            sendCallbackMessage(activity, message);
        } catch (JSONException e) {
            Log.e("PluginUtils", "sendErrorCallback: ", e);
        }
    }
}
