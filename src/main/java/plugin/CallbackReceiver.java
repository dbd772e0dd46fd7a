/*
 * A target for script strings; CallbackActivity's default receiver forwards each one to
 * runJavascript.
 */
package plugin;

public interface CallbackReceiver {
    void evaluate(String script);
}
