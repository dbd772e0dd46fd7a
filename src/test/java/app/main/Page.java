/*
 * Reaches the launcher's WebView and its client through Robolectric shadows, so tests can navigate
 * as the page would and read back the last script run.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Plays the page's part in the tests: navigates the launcher's WebView and reads what it ran.
 */
public class Page {
    public static WebView webView(Activity main) {
        // Relies on the WebView being the first child of the content frame, which is where
        // setContentView(webView) in MainActivity puts it.
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Navigates as a link would; returns true when the URL is kept from loading.
     */
    public static boolean open(Activity main, String url) {
        // Calls the client's hook directly, so nothing loads either way; only its decision is
        // returned.
        return shadowOf(webView(main)).getWebViewClient().shouldOverrideUrlLoading(webView(main), url);
    }

    public static String lastScript(Activity main) {
        // Null until the activity has run a script.
        return shadowOf(webView(main)).getLastEvaluatedJavascript();
    }
}
