/*
 * The single operation a host needs to run script text in the page; MainActivity implements it
 * through CallbackActivity.
 */
package core;

public interface JavascriptRunner {
    void runJavascript(String javascript);
}
