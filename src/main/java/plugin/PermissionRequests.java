/*
 * Pairs each runtime permission request with its callback through a request code from a shared
 * static counter that starts at 1 and is never reset. The entry is removed when its result
 * arrives, so each callback runs at most once. Until then the map holds the callback.
 */
package plugin;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the activity for runtime permissions; the activity hands each result back through
 * onRequestPermissionsResult to the callback waiting on that request code.
 */
public abstract class PermissionRequests {
    private static final Map<Integer, PermissionCallback> pending = new HashMap<>();
    private static int nextRequestCode = 1;

    public static void request(Activity activity, String[] permissions, PermissionCallback callback) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * A code with no waiting callback, such as a request made elsewhere or a result already
     * delivered, is ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        PermissionCallback callback = pending.remove(requestCode);
        if (callback != null) {
            callback.onResult(permissions, results);
        }
    }
}
