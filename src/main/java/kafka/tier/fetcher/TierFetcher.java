/*
 * Runs offset-for-timestamp lookups over tiered partitions on one daemon thread and keeps the
 * cancel actions of unfinished lookups so that close can stop them. fetchOffsetForTimestamp builds
 * a sync or an async pending lookup and registers the cancel actions the lookup hands over while
 * it is being constructed. It then queues the lookup's run on the executor and returns the lookup
 * at once. When the run ends, normally or by exception, those actions are removed again. close
 * runs the cancel actions still registered and then shuts the executor down.
 */
package kafka.tier.fetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kafka.tier.TierUnfetchedTimestampAndOffset;
import kafka.tier.store.TierObjectStore;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;

/**
 * Answers the broker's offset-for-timestamp requests for tiered partitions on an executor of its own.
 */
public class TierFetcher implements AutoCloseable {
    private final TierObjectStore tierObjectStore;
    private final Time time;
    private final Optional<TierFetcherMetrics> tierFetcherMetrics;
    private final int offsetForTimestampParallelism;
    /**
     * A single thread, so queued runs execute one at a time in submission order; being a daemon,
     * it does not keep the JVM alive on its own.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TierFetcher");
        thread.setDaemon(true);
        return thread;
    });
    /** The cancel actions of the requests that have not finished. */
    private final Set<Runnable> pendingCancellations = ConcurrentHashMap.newKeySet();

    public TierFetcher(TierObjectStore tierObjectStore, Time time, Optional<Metrics> metrics,
                       int offsetForTimestampParallelism) {
        this.tierObjectStore = tierObjectStore;
        this.time = time;
        // With no Metrics given, no TierFetcherMetrics is built and the lookups receive an empty
        // Optional.
        this.tierFetcherMetrics = metrics.map(TierFetcherMetrics::new);
        this.offsetForTimestampParallelism = offsetForTimestampParallelism;
    }

    /**
     * Searches the partitions' tiered segments on the fetcher's executor: in parallel chains when the
     * parallelism is above 1, one partition after another otherwise.
     */
    public PendingOffsetForTimestamp fetchOffsetForTimestamp(
            Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
            Consumer<DelayedOperationKey> completionCallback) {
        List<Runnable> cancellations = new ArrayList<>(1);
        PendingOffsetForTimestamp pending = offsetForTimestampParallelism > 1
            ? new PendingOffsetForTimestampAsync(new CancellationContext(), tierObjectStore, timestamps,
                tierFetcherMetrics, completionCallback, time, offsetForTimestampParallelism, cancellations::add)
            : new PendingOffsetForTimestampSync(new CancellationContext(), tierObjectStore, timestamps,
                tierFetcherMetrics, completionCallback, time, cancellations::add);
        // Copied into the shared set right after construction, so the set holds what the pending
        // lookup passed to cancellations::add while it was being built.
        pendingCancellations.addAll(cancellations);
        executor.execute(() -> {
            try {
                pending.run();
            } finally {
                // Removal sits in finally so the set does not keep the actions of a run that
                // threw; the same Runnable instances that were added are the ones removed.
                cancellations.forEach(pendingCancellations::remove);
            }
        });
        return pending;
    }

    @Override
    public void close() throws InterruptedException {
        // Cancels every lookup still registered before the executor stops taking work.
        pendingCancellations.forEach(Runnable::run);
        executor.shutdown();
        // close returns after at most 30 seconds of waiting, whether or not the queued runs have
        // drained.
        executor.awaitTermination(30, TimeUnit.SECONDS);
    }
}
