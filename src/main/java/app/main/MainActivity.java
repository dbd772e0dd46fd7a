package app.main;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

import app.barcode.BarcodePlugin;

import core.AppConfig;

import io.daltavan.android.plugins.backgroundlocation.BackgroundLocationPlugin;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.CallbackActivity;
import plugin.PermissionRequests;
import plugin.PluginBase;

/**
 * The launcher: shows the web app and hands each plugin:// URL the page navigates to to the plugins.
 */
public class MainActivity extends ComponentActivity implements CallbackActivity {
    /**
     * Order matters: the first plugin whose handleUrl returns true ends the search, so a URL both
     * would claim goes only to BarcodePlugin.
     */
    private final List<PluginBase> plugins = Arrays.asList(new BarcodePlugin(), new BackgroundLocationPlugin());
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Returning false lets the WebView load every other scheme itself, such as https
                // pages; returning true cancels the navigation.
                if (!"plugin".equals(uri.getScheme())) {
                    return false;
                }
                handlePluginUrl(uri);
                return true;
            }
        });
        setContentView(webView);
        for (PluginBase plugin : plugins) {
            // The flag is true only when the activity is rebuilt with saved state, not on a first
            // start.
            plugin.onActivityCreate(this, savedInstanceState != null);
        }
        webView.loadUrl(AppConfig.getInstance(this).initialUrl);
    }

    private void handlePluginUrl(Uri uri) {
        JSONObject params = new JSONObject();
        // A failed put logs and stops copying, but the plugins are still offered the URL with the
        // keys copied so far.
        try {
            for (String key : uri.getQueryParameterNames()) {
                // getQueryParameter decodes the value and takes the first one for a repeated key,
                // so ?a=1&a=2 gives "a":"1".
                params.put(key, uri.getQueryParameter(key));
            }
        } catch (JSONException e) {
            Log.e("MainActivity", "handlePluginUrl: ", e);
        }
        // A URL no plugin claims is dropped without notice; its navigation was already cancelled.
        for (PluginBase plugin : plugins) {
            if (plugin.handleUrl(this, uri, params)) {
                return;
            }
        }
    }

    @Override
    public void runJavascript(String javascript) {
        // The null callback discards whatever value the script returns.
        webView.evaluateJavascript(javascript, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequests.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
