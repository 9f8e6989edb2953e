/*
 * Subclasses do the work in run(): they record each partition through putOffsetResult or
 * handlePartitionError, then call complete(). The constructor hands the cancel action to its
 * caller, and after cancellation every later result and error is dropped. Results and errors are
 * ConcurrentHashMaps, which accept puts from several threads at once. The public accessors return
 * those live maps.
 */
package kafka.tier.fetcher;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kafka.tier.TierUnfetchedTimestampAndOffset;
import kafka.tier.store.TierObjectStore;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;
import org.apache.kafka.server.purgatory.TopicPartitionOperationKey;
import org.slf4j.Logger;

/**
 * A list-offsets-by-timestamp request for partitions whose data lies in tiered segments. Running it
 * finds, for each partition, the first offset whose record timestamp is at or past the target, or
 * the partition's error, and then completes the request.
 */
public abstract class PendingOffsetForTimestamp implements Runnable {
    protected final Logger log;
    protected final Uuid requestId;
    protected final Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps;
    protected final Time time;
    /**
     * Taken from the high-resolution clock at construction, so it covers the time before run
     * starts as well.
     */
    protected final long creationTimeMs;
    protected final Optional<TierFetcherMetrics> tierFetcherMetrics;
    protected final CancellationContext cancellationContext;
    protected final TierObjectStore tierObjectStore;
    protected final TierSegmentReader reader = new TierSegmentReader();
    /** Per partition, the offset found, or empty when the segment holds none at or past the target. */
    protected final Map<TopicPartition, Optional<Long>> results = new ConcurrentHashMap<>();
    /**
     * Holds each failed partition's cause after CompletionException wrappers are removed.
     */
    private final Map<TopicPartition, Throwable> errors = new ConcurrentHashMap<>();
    private final Consumer<DelayedOperationKey> fetchCompletionCallback;
    private final AtomicBoolean complete = new AtomicBoolean(false);

    PendingOffsetForTimestamp(CancellationContext cancellationContext,
                              TierObjectStore tierObjectStore,
                              Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
                              Optional<TierFetcherMetrics> tierFetcherMetrics,
                              Consumer<DelayedOperationKey> fetchCompletionCallback,
                              Time time,
                              Uuid requestId,
                              String logFormat,
                              Consumer<Runnable> fetchCancellationCallback) {
        this.cancellationContext = cancellationContext;
        this.tierObjectStore = tierObjectStore;
        this.timestamps = timestamps;
        this.tierFetcherMetrics = tierFetcherMetrics;
        this.fetchCompletionCallback = fetchCompletionCallback;
        this.time = time;
        this.requestId = requestId;
        this.creationTimeMs = time.hiResClockMs();
        // The log prefix is logFormat filled with requestId by String.format, followed by a space
        // that separates it from each message.
        this.log = new LogContext(String.format(logFormat, requestId) + " ").logger(getClass());
        // Runs during construction, so the request can be cancelled even before run begins.
        fetchCancellationCallback.accept(cancellationContext::cancel);
    }

    /**
     * False once the request is cancelled.
     */
    protected boolean fetchable(TopicPartition topicPartition) {
        // Depends only on the cancellation flag, so every partition gets the same answer.
        return !cancellationContext.isCancelled();
    }

    /**
     * After cancellation the result is silently dropped, so results can lack partitions.
     */
    protected void putOffsetResult(TopicPartition topicPartition, Optional<Long> offset, long targetTimestamp) {
        if (fetchable(topicPartition)) {
            log.debug("Offset for timestamp {} of {}: {}", targetTimestamp, topicPartition, offset);
            results.put(topicPartition, offset);
        }
    }

    protected void handlePartitionError(TopicPartition topicPartition,
                                        TierUnfetchedTimestampAndOffset tierTimestampAndOffset, Throwable e) {
        // Strips nested CompletionException layers, stopping at one with no cause. A failure from
        // an asynchronous step is then stored as its own exception rather than the wrapper.
        while (e instanceof CompletionException && e.getCause() != null) {
            e = e.getCause();
        }
        if (fetchable(topicPartition)) {
            log.warn("Failed to find the offset for timestamp {} of {} in {}", tierTimestampAndOffset.timestamp,
                topicPartition, tierTimestampAndOffset.metadata, e);
            errors.put(topicPartition, e);
        }
    }

    /**
     * Marks the request complete, then tells the completion callback of each of its partitions.
     */
    protected void complete() {
        // The flag is set before any callback runs, so a callback that checks isComplete sees
        // true. There is one callback per partition key of timestamps.
        complete.set(true);
        timestamps.keySet().forEach(tp ->
            fetchCompletionCallback.accept(new TopicPartitionOperationKey(tp.topic(), tp.partition())));
    }

    public Map<TopicPartition, Optional<Long>> results() {
        return results;
    }

    public Map<TopicPartition, Throwable> errors() {
        return errors;
    }

    public boolean isComplete() {
        return complete.get();
    }
}
