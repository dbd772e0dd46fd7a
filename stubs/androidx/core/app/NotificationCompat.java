// Stand-in for AndroidX Core's NotificationCompat: its Builder is the platform's, with the channel
// set where the platform has channels.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    /**
     * Setters here return Notification.Builder, not NotificationCompat.Builder as in AndroidX.
     */
    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setChannelId(channelId);
            }
        }
    }
}
