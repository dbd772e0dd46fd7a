/*
 * Evaluates a script on a callback receiver and does nothing when either the script or the
 * receiver is null.
 */
package app.barcode;

import plugin.CallbackReceiver;

public abstract class PluginCallbacks {
    public static void sendCallback(CallbackReceiver callbackReceiver, String script) {
        if (script != null) {
            if (callbackReceiver != null) {
                callbackReceiver.evaluate(script);
            }
        }
    }
}
