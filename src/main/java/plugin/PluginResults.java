/*
 * Thin alias of JavascriptCalls.createCallback that uses the callback id as the page function
 * name.
 */
package plugin;

import core.JavascriptCalls;

import org.json.JSONObject;

public abstract class PluginResults {
    public static String createJsCallback(String callbackId, JSONObject result) {
        return JavascriptCalls.createCallback(callbackId, result);
    }
}
