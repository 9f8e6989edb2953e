/*
 * Looks up a target timestamp in a tiered segment's time index, which is read in full from the
 * object store starting at position 0. It returns the index entries just below the target and at
 * or past it. The blocking and future-returning forms share one scan, and both close the store
 * response once it has been read.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreResponse;

import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.storage.internals.log.TimestampOffset;

/**
 * Reads a tiered segment's time index: 12-byte entries of an 8-byte timestamp and a 4-byte offset
 * relative to the segment's base offset, timestamps not decreasing.
 */
public class TimestampIndexFetchRequest {
    private static final int ENTRY_SIZE = 12;

    /**
     * startTimestampOffset: the last entry whose timestamp is below the target, else the segment's base
     * offset. endTimestampOffset: the first entry at or past the target, else TimestampOffset.UNKNOWN.
     */
    public static class TierFetchTimestampIndexResult {
        public final TimestampOffset startTimestampOffset;
        public final TimestampOffset endTimestampOffset;

        TierFetchTimestampIndexResult(TimestampOffset startTimestampOffset, TimestampOffset endTimestampOffset) {
            this.startTimestampOffset = startTimestampOffset;
            this.endTimestampOffset = endTimestampOffset;
        }
    }

    public static TierFetchTimestampIndexResult fetchOffsetForTimestamp(CancellationContext cancellationContext,
            TierObjectStore tierObjectStore, ObjectMetadata metadata, long targetTimestamp) throws Exception {
        // try-with-resources closes the response even when the scan throws.
        try (TierObjectStoreResponse response =
                 tierObjectStore.getObjectStoreFragment(metadata, FragmentType.TIMESTAMP_INDEX, 0L)) {
            return lookup(response, metadata, targetTimestamp);
        }
    }

    public static CompletableFuture<TierFetchTimestampIndexResult> fetchOffsetForTimestampAsync(
            CancellationContext cancellationContext, TierObjectStore tierObjectStore, ObjectMetadata metadata,
            long targetTimestamp) {
        return tierObjectStore.getObjectStoreFragmentAsync(metadata, FragmentType.TIMESTAMP_INDEX, 0L)
            .thenApply(response -> {
                try (response) {
                    return lookup(response, metadata, targetTimestamp);
                } catch (Exception e) {
                    // thenApply cannot throw checked exceptions, so an IOException is wrapped as
                    // UncheckedIOException and anything else in a RuntimeException; either way the
                    // returned future completes exceptionally.
                    throw e instanceof IOException ? new UncheckedIOException((IOException) e) : new RuntimeException(e);
                }
            });
    }

    private static TierFetchTimestampIndexResult lookup(TierObjectStoreResponse response, ObjectMetadata metadata,
                                                        long targetTimestamp) throws IOException {
        // The whole fragment is held in memory; a trailing piece shorter than one entry is never
        // read, because the loop needs a full entry.
        ByteBuffer index = ByteBuffer.wrap(response.getInputStream().readAllBytes());
        // Starts below any entry, so a target at or under the first timestamp gives the segment's
        // base offset as the start.
        TimestampOffset start = new TimestampOffset(RecordBatch.NO_TIMESTAMP, metadata.baseOffset());
        while (index.remaining() >= ENTRY_SIZE) {
            // The relative offset is added to the base offset. Take base offset 100, entries (10,
            // 0), (20, 5), (30, 9) and target 25: the result is start (20, 105) and end (30, 109).
            // Target 5 gives (NO_TIMESTAMP, 100) to (10, 100). Target 40 gives (30, 109) to
            // UNKNOWN.
            TimestampOffset entry = new TimestampOffset(index.getLong(), metadata.baseOffset() + index.getInt());
            if (entry.timestamp >= targetTimestamp) {
                return new TierFetchTimestampIndexResult(start, entry);
            }
            start = entry;
        }
        // Reached when no entry is at or past the target, including an empty index, where start
        // keeps the base offset.
        return new TierFetchTimestampIndexResult(start, TimestampOffset.UNKNOWN);
    }
}
