package app.background;

import S3.d_2;

/**
 * Groups starting and cancelling the background services with a caller-settable reschedule flag.
 */
public interface BackgroundTasks {
    boolean cancelRunBackgroundServices();

    boolean getNeedsJobReschedule();

    Object runBackgroundServices(d_2 continuation);

    void setNeedsJobReschedule(boolean needsJobReschedule);
}
