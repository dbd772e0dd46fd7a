package app.background;

import S3.d_2;

public interface BackgroundRunner {
    Object backgroundRun(d_2 continuation);

    /**
     * A boxed Long, so callers must check for null before unboxing.
     */
    Long getScheduleBackgroundRunIn();
}
