package io.daltavan.android.plugins.backgroundlocation;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

import plugin.PluginBase;

/**
 * Hands plugin://backgroundLocation/start, /pause, /resume and /stop to LocationManager.
 */
public class BackgroundLocationPlugin extends PluginBase {
    /**
     * One LocationManager per plugin instance, so one per MainActivity instance, kept across
     * calls.
     */
    private final LocationManager locationManager = new LocationManager();

    @Override
    public boolean handleUrl(Activity activity, Uri uri, JSONObject params) {
        // Other hosts fall through to the next plugin; the null check matters because a switch on
        // a null String throws.
        if (!"backgroundLocation".equals(uri.getHost()) || uri.getPath() == null) {
            return false;
        }
        switch (uri.getPath()) {
            case "/start":
                locationManager.setActivity(activity);
                // A null params reaches the service as a null string, not "{}".
                locationManager.startLocationService(activity, params == null ? null : params.toString());
                return true;
            case "/pause":
                locationManager.sendAction(activity, LocationManager.ACTION_PAUSE_LOCATION_SERVICE);
                return true;
            case "/resume":
                locationManager.sendAction(activity, LocationManager.ACTION_RESUME_LOCATION_SERVICE);
                return true;
            case "/stop":
                locationManager.sendAction(activity, LocationManager.ACTION_STOP_LOCATION_SERVICE);
                return true;
        }
        // Unknown paths under this host, and variants such as /start/ with a trailing slash, are
        // left unhandled.
        return false;
    }
}
