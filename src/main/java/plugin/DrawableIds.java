/*
 * Exposes the location notification icon's resource id under a plugin-side name.
 */
package plugin;

import app.main.R;

/**
 * The app's drawables that the plugins show.
 */
public abstract class DrawableIds {
    public static final int notificationIcon = R.drawable.ic_location_notification;
}
