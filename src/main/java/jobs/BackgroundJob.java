package jobs;

import java.util.concurrent.CancellationException;

/**
 * A job that runs in the background until it is cancelled.
 */
public class BackgroundJob {

    private volatile boolean cancelled;

    public static final class Defaults {

        // mask and marker mark the defaulted arguments of a call; a null cause cancels without one.
        public static void cancel(BackgroundJob job, CancellationException cause, int mask, Object marker) {
            job.cancelled = true;
        }
    }
}
