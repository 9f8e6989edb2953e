/*
 * Resolves the offset for a target timestamp for each partition in the timestamps map, one
 * partition at a time on the calling thread, using blocking object store reads. For each partition
 * it reads the timestamp index for a starting offset and maps that offset to a byte position
 * through the offset index. It then scans the segment from that position for the timestamp.
 * Results and per-partition errors go to superclass helpers, and complete is called after the loop
 * once timing metrics are recorded.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import kafka.tier.TierUnfetchedTimestampAndOffset;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreResponse;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;
import org.apache.kafka.storage.internals.log.OffsetPosition;
import org.apache.kafka.storage.internals.log.TimestampOffset;

/**
 * Pending fetch task of offsetForTimestamp. This class fetches from the object store synchronously.
 */
public class PendingOffsetForTimestampSync extends PendingOffsetForTimestamp {

    /**
     * Each instance gets a fresh random requestId; fetchCancellationCallback is passed as the
     * superclass's final callback argument.
     */
    PendingOffsetForTimestampSync(CancellationContext cancellationContext,
                              TierObjectStore tierObjectStore,
                              Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
                              Optional<TierFetcherMetrics> tierFetcherMetrics,
                              Consumer<DelayedOperationKey> fetchCompletionCallback,
                              Time time,
                              Consumer<Runnable> fetchCancellationCallback) {
        super(cancellationContext, tierObjectStore, timestamps, tierFetcherMetrics, fetchCompletionCallback, time, Uuid.randomUuid(),
                "PendingOffsetForTimestampSync(%s)", fetchCancellationCallback);
    }

    @Override
    public void run() {
        log.debug("Starting offsetForTimestamp. requestId={}, timestamps={}.", requestId, timestamps);

        long executionStartTimeMs = time.hiResClockMs();
        // Time between construction and the start of run, recorded as queued time; e.g. created at
        // 1000 ms and run at 1040 ms gives 40 ms.
        long queuedTimeMs = executionStartTimeMs - creationTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.queuedTimeMs().record(queuedTimeMs));

        // Partitions are processed in map iteration order, so the whole request takes roughly the
        // sum of every partition's fetch times.
        for (Map.Entry<TopicPartition, TierUnfetchedTimestampAndOffset> entry : timestamps.entrySet()) {
            TopicPartition topicPartition = entry.getKey();
            TierUnfetchedTimestampAndOffset tierTimestampAndOffset = entry.getValue();
            ObjectMetadata objectMetadata = tierTimestampAndOffset.metadata;
            long targetTimestamp = tierTimestampAndOffset.timestamp;
            try {
                // fetchable is checked before each of the three fetches, so a partition that stops
                // being fetchable partway skips the remaining reads and gets no result.
                if (fetchable(topicPartition)) {
                    // Fetch the timestamp index
                    TimestampOffset indexOffsetTimestamp = TimestampIndexFetchRequest.fetchOffsetForTimestamp(
                            cancellationContext,
                            tierObjectStore,
                            objectMetadata,
                            targetTimestamp).startTimestampOffset;

                    // Only the start offset from the timestamp index is used, so the segment read
                    // below is open-ended: it runs from the start position to the end of the
                    // object instead of a bounded range.
                    if (fetchable(topicPartition)) {
                        // Fetch the offset index
                        OffsetPosition offsetPosition = OffsetIndexFetchRequest
                                .fetchOffsetPositionForStartingOffset(
                                        cancellationContext,
                                        tierObjectStore,
                                        objectMetadata,
                                        indexOffsetTimestamp.offset).startOffsetPosition;

                        if (fetchable(topicPartition)) {
                            // Fetch the log segment range
                            try (TierObjectStoreResponse response = tierObjectStore.getObjectStoreFragment(objectMetadata,
                                    FragmentType.SEGMENT, Long.valueOf(offsetPosition.position))) {
                                // try-with-resources closes the response after the scan, even if
                                // the reader throws.
                                Optional<Long> offsetOpt = reader.offsetForTimestamp(
                                        cancellationContext, response.getInputStream(),
                                        targetTimestamp, tierTimestampAndOffset.objectSize, tierTimestampAndOffset.maxRecordBodySize);
                                putOffsetResult(topicPartition, offsetOpt, targetTimestamp);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Catching per partition keeps one failed lookup from aborting the rest; the
                // exception is handed to handlePartitionError and the loop moves on to the next
                // partition.
                handlePartitionError(topicPartition, tierTimestampAndOffset, e);
            }
        }

        long timeTakenMs = time.hiResClockMs() - executionStartTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.fetchOffsetForTimestampTotalTimeMs().record(timeTakenMs));

        String logMsg = String.format("Complete PendingOffsetForTimestampSync for %d partitions, requestId=%s, "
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
}
