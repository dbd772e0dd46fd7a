/*
 * Default no-op hooks for page-driven plugins; subclasses override handleUrl to claim URLs and
 * onActivityCreate for setup.
 */
package plugin;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

/**
 * A native plugin driven by the page: the activity creates each one, calls onActivityCreate, then
 * hands it every plugin URL until one handles it.
 */
public abstract class PluginBase {
    /**
     * MainActivity passes true only when it was rebuilt with saved state.
     */
    public void onActivityCreate(Activity activity, boolean isActivityRecreate) {
    }

    /**
     * Returns true when this plugin handled the URL.
     */
    public boolean handleUrl(Activity activity, Uri uri, JSONObject params) {
        return false;
    }
}
