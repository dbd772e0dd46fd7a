/*
 * Contract for starting and cancelling suspending background services, plus a reschedule flag
 * shared through its getter and setter.
 */
package app.background;

import kotlin.coroutines.Continuation;

public interface BackgroundTasks {
    boolean cancelRunBackgroundServices();

    boolean getNeedsJobReschedule();

    Object runBackgroundServices(Continuation continuation);

    void setNeedsJobReschedule(boolean needsJobReschedule);
}
