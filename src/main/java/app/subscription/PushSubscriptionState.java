package app.subscription;

import com.onesignal.common.events.IEventNotifier;

import kotlin.coroutines.Continuation;

/**
 * Only getCanRequestPermission and prompt are new here; the other three members restate
 * IEventNotifier.
 */
public interface PushSubscriptionState extends IEventNotifier {
    boolean getCanRequestPermission();

    @Override
    boolean getHasSubscribers();

    Object prompt(boolean allowFallback, Continuation continuation);

    @Override
    void subscribe(Object obj);

    @Override
    void unsubscribe(Object obj);
}
