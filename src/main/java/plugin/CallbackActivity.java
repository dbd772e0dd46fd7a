/*
 * getCallbackReceiver adapts runJavascript to CallbackReceiver with a method reference and builds
 * a new receiver on each call.
 */
package plugin;

import core.JavascriptRunner;

/**
 * The activity that plugins call back through; its receiver runs each script in the page.
 */
public interface CallbackActivity extends JavascriptRunner {
    default CallbackReceiver getCallbackReceiver() {
        return this::runJavascript;
    }
}
