/*
 * Resolves, for each partition in the timestamps map, the offset matching a target timestamp in
 * tiered storage using non-blocking object store reads. run starts up to parallelism independent
 * chains. Each chain claims the next partition index from a shared atomic counter, runs a
 * three-stage search (timestamp index, offset index, segment byte range), then claims another
 * partition until the list is used up. Each partition's result or error is passed to the
 * superclass in the handle stage. run blocks until all chains finish, then records timing metrics
 * and calls complete.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kafka.tier.TierUnfetchedTimestampAndOffset;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreResponse;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;

/**
 * Pending fetch task of offsetForTimestamp. This class fetches from the object store asynchronously.
 */
public class PendingOffsetForTimestampAsync extends PendingOffsetForTimestamp {
    /**
     * Maximum number of chains running at once; with 0, no chain starts and run completes without
     * searching any partition.
     */
    private final int parallelism;
    /**
     * Fixed-order snapshot of the map keys, so chains can claim partitions by index.
     */
    private final List<TopicPartition> partitionList;
    /**
     * Shared cursor into partitionList; getAndIncrement hands each index to exactly one chain,
     * even when chains advance on different threads.
     */
    private final AtomicInteger nextPartitionIndex = new AtomicInteger(0);

    PendingOffsetForTimestampAsync(
            CancellationContext cancellationContext,
            TierObjectStore tierObjectStore,
            Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
            Optional<TierFetcherMetrics> tierFetcherMetrics,
            Consumer<DelayedOperationKey> fetchCompletionCallback,
            Time time,
            int parallelism,
            Consumer<Runnable> fetchBacklogPurgeCallback) {
        super(cancellationContext, tierObjectStore, timestamps, tierFetcherMetrics, fetchCompletionCallback, time,
                Uuid.randomUuid(), "PendingOffsetForTimestampAsync(%s)", fetchBacklogPurgeCallback);
        this.parallelism = parallelism;
        this.partitionList = new ArrayList<>(timestamps.keySet());
    }

    @Override
    public void run() {
        log.debug("Starting offsetForTimestamp async, requestId={}, timestamps={}.", requestId, timestamps);

        long executionStartTimeMs = time.hiResClockMs();
        // Time spent waiting between construction and the start of run, e.g. created at 1000 ms
        // and run at 1040 ms gives 40 ms.
        long queuedTimeMs = executionStartTimeMs - creationTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.queuedTimeMs().record(queuedTimeMs));

        // Starting more chains than partitions would only create chains that end at once. Example:
        // parallelism 3 with 5 partitions starts 3 chains on indexes 0, 1 and 2; as they finish
        // they claim 3 and 4, and the later claims of 5, 6 and 7 end the chains.
        int futureCnt = Math.min(this.parallelism, this.timestamps.size());
        List<CompletableFuture<Void>> futureList = new ArrayList<>(futureCnt);
        for (int i = 0; i < futureCnt; i++) {
            futureList.add(chainOffsetForTimestamp());
        }
        CompletableFuture<Void> completableFuture = CompletableFuture.allOf(
                futureList.toArray(new CompletableFuture[futureCnt]));
        // Blocks the calling thread until every chain has run out of partitions, so all results
        // are recorded before complete is called.
        completableFuture.join();

        long timeTakenMs = time.hiResClockMs() - executionStartTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.fetchOffsetForTimestampTotalTimeMs().record(timeTakenMs));

        String logMsg = String.format("Complete PendingOffsetForTimestampAsync for %d partitions, requestId=%s, "
                + "queuedTimeMs=%d, executionTimeMs=%d", results.size(), requestId.toString(), queuedTimeMs,
                timeTakenMs);
        // Runs longer than five seconds are logged at info so slow requests stand out; faster ones
        // stay at debug.
        if (timeTakenMs > 5000L) {
            log.info(logMsg);
        } else {
            log.debug(logMsg);
        }
        complete();
    }

    private CompletableFuture<Void> chainOffsetForTimestamp() {
        // The index is claimed before the bounds check, so the counter can pass the list size by
        // one per chain; any index past the end simply ends that chain.
        int partitionIndex = nextPartitionIndex.getAndIncrement();
        if (partitionIndex >= partitionList.size()) {
            return CompletableFuture.completedFuture(null);
        }
        TopicPartition partition = partitionList.get(partitionIndex);
        TierUnfetchedTimestampAndOffset tierTimestampAndOffset = this.timestamps.get(partition);

        CompletableFuture<Void> future = searchOffsetForPartition(partition, tierTimestampAndOffset);
        // Recursion through thenCompose: the next partition starts only after this one's handle
        // stage finishes, so each chain works on one partition at a time.
        return future.thenCompose(__ -> chainOffsetForTimestamp());
    }

    private CompletableFuture<Void> searchOffsetForPartition(TopicPartition topicPartition,
            TierUnfetchedTimestampAndOffset tierTimestampAndOffset) {
        ObjectMetadata objectMetadata = tierTimestampAndOffset.metadata;
        long targetTimestamp = tierTimestampAndOffset.timestamp;
        // fetchable is checked again before each later stage, so once it returns false the
        // remaining fetches are skipped and null is passed down.
        if (fetchable(topicPartition)) {
            // Fetch the timestamp index
            return TimestampIndexFetchRequest.fetchOffsetForTimestampAsync(cancellationContext, tierObjectStore,
                    objectMetadata, targetTimestamp).thenCompose(timestampOffsets -> {
                        // Fetch the offset index
                        return fetchable(topicPartition) ? OffsetIndexFetchRequest.fetchOffsetPositionForStartingOffsetAsync(
                            cancellationContext,
                            tierObjectStore,
                            objectMetadata,
                            timestampOffsets.startTimestampOffset.offset,
                            timestampOffsets.endTimestampOffset.offset) : CompletableFuture.completedFuture(null);
            }).thenCompose(offsetPositions -> {
                // Fetch the log segment range
                return offsetPositions != null && fetchable(topicPartition)
                        ? fetchSegmentRangeAndSearch(objectMetadata, offsetPositions, targetTimestamp, tierTimestampAndOffset)
                        : CompletableFuture.completedFuture(null);
            }).handle((offsetOpt, e) -> {
                // An exception from any stage skips the remaining stages and arrives here; it is
                // reported per partition and absorbed by returning null, so one failing partition
                // does not fail the chain or stop later partitions.
                if (e != null) {
                    handlePartitionError(topicPartition, tierTimestampAndOffset, e);
                } else if (offsetOpt != null) {
                    // A null value means a stage was skipped, so no result is recorded for that
                    // partition.
                    putOffsetResult(topicPartition, offsetOpt, targetTimestamp);
                }
                return null;
            });
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    private CompletableFuture<Optional<Long>> fetchSegmentRangeAndSearch(ObjectMetadata objectMetadata,
            OffsetIndexFetchRequest.TierFetchOffsetIndexResult offsetPositions, long targetTimestamp,
            TierUnfetchedTimestampAndOffset tierTimestampAndOffset) {
        // Without an end position the fragment is read from the start position to the end of the
        // object; otherwise only the byte range between the two index positions is fetched.
        CompletableFuture<TierObjectStoreResponse> response = offsetPositions.endOffsetPosition == null
                ? tierObjectStore.getObjectStoreFragmentAsync(objectMetadata,
                        FragmentType.SEGMENT,
                        Long.valueOf(offsetPositions.startOffsetPosition.position))
                : tierObjectStore.getObjectStoreFragmentAsync(objectMetadata,
                        FragmentType.SEGMENT,
                        Long.valueOf(offsetPositions.startOffsetPosition.position),
                        Long.valueOf(offsetPositions.endOffsetPosition.position));
        return response.thenApply(res -> {
            try {
                return reader.offsetForTimestamp(cancellationContext, res.getInputStream(), targetTimestamp,
                        tierTimestampAndOffset.objectSize, tierTimestampAndOffset.maxRecordBodySize);
            } catch (IOException ioe) {
                // Wrapped because the lambda cannot throw a checked exception; it fails the future
                // and reaches the handle stage in searchOffsetForPartition.
                throw new RuntimeException(ioe);
            } finally {
                // The response is closed on both success and failure; a close error is only
                // logged, so it does not replace the search result.
                try {
                    res.close();
                } catch (Exception e) {
                    log.warn("failed to close TierObjectStoreResponse of SEGMENT byte range", e);
                }
            }
        });
    }
}
