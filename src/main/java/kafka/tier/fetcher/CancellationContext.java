package kafka.tier.fetcher;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells the work of one request that it has been cancelled.
 */
public class CancellationContext {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
