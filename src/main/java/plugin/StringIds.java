/*
 * Maps the plugins' string names to resource ids. It mixes the app's own strings with the
 * platform's android.R ok and cancel labels, all resolved by callers through getString.
 */
package plugin;

import app.main.R;

/**
 * The app's strings that the plugins show.
 */
public abstract class StringIds {
    public static final int backgroundOptionLabel = R.string.background_option_label;
    public static final int backgroundPermissionMessage = R.string.background_permission_message;
    public static final int cancelButton = android.R.string.cancel;
    public static final int locationPermissionMessage = R.string.location_permission_message;
    public static final int notificationTitle = R.string.location_notification_title;
    public static final int okButton = android.R.string.ok;
}
