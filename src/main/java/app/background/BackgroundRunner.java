/*
 * Contract for a suspending background run, called through a Kotlin Continuation, plus a nullable
 * Long scheduling value.
 */
package app.background;

import kotlin.coroutines.Continuation;

public interface BackgroundRunner {
    Object backgroundRun(Continuation continuation);

    Long getScheduleBackgroundRunIn();
}
