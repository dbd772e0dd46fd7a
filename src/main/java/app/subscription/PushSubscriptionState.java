package app.subscription;

import com.onesignal.common.events.d_2;

/**
 * Only getCanRequestPermission and prompt are new here; the other three members restate d_2.
 */
public interface PushSubscriptionState extends d_2 {
    boolean getCanRequestPermission();

    @Override // com.onesignal.common.events.d_2
    boolean getHasSubscribers();

    Object prompt(boolean allowFallback, S3.d_2 continuation);

    @Override // com.onesignal.common.events.d_2
    void subscribe(Object obj);

    @Override // com.onesignal.common.events.d_2
    void unsubscribe(Object obj);
}
