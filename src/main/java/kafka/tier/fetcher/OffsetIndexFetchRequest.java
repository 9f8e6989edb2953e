/*
 * Fetches the whole offset-index fragment from the object store and scans it once, front to back.
 * The start is found first; the end search then continues from the entry that ended the start
 * search. The synchronous variant never asks for an end. The asynchronous variant turns checked
 * exceptions into unchecked ones, so the returned future fails with them.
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

import org.apache.kafka.storage.internals.log.OffsetPosition;

/**
 * Reads a tiered segment's offset index: 8-byte entries of an offset relative to the segment's base
 * offset and the byte position of its batch in the segment.
 */
public class OffsetIndexFetchRequest {
    /**
     * Each entry holds a 4-byte offset relative to the base offset, followed by a 4-byte position.
     */
    private static final int ENTRY_SIZE = 8;

    /**
     * startOffsetPosition: the last entry at or before the start offset, else position 0.
     * endOffsetPosition: the first entry past the end offset; null when there is none or the end
     * offset is unknown (negative).
     */
    public static class TierFetchOffsetIndexResult {
        public final OffsetPosition startOffsetPosition;
        public final OffsetPosition endOffsetPosition;

        TierFetchOffsetIndexResult(OffsetPosition startOffsetPosition, OffsetPosition endOffsetPosition) {
            this.startOffsetPosition = startOffsetPosition;
            this.endOffsetPosition = endOffsetPosition;
        }
    }

    public static TierFetchOffsetIndexResult fetchOffsetPositionForStartingOffset(
            CancellationContext cancellationContext, TierObjectStore tierObjectStore, ObjectMetadata metadata,
            long startOffset) throws Exception {
        try (TierObjectStoreResponse response =
                 tierObjectStore.getObjectStoreFragment(metadata, FragmentType.OFFSET_INDEX, 0L)) {
            // An end offset of -1 skips the end search, so endOffsetPosition is always null here.
            return lookup(response, metadata, startOffset, -1L);
        }
    }

    public static CompletableFuture<TierFetchOffsetIndexResult> fetchOffsetPositionForStartingOffsetAsync(
            CancellationContext cancellationContext, TierObjectStore tierObjectStore, ObjectMetadata metadata,
            long startOffset, long endOffset) {
        return tierObjectStore.getObjectStoreFragmentAsync(metadata, FragmentType.OFFSET_INDEX, 0L)
            .thenApply(response -> {
                // The response is closed inside the callback, whether the lookup succeeds or
                // throws.
                try (response) {
                    return lookup(response, metadata, startOffset, endOffset);
                } catch (Exception e) {
                    // thenApply's function cannot throw checked exceptions. An IOException
                    // therefore travels as UncheckedIOException, and the future completes
                    // exceptionally with it wrapped in a CompletionException.
                    throw e instanceof IOException ? new UncheckedIOException((IOException) e) : new RuntimeException(e);
                }
            });
    }

    private static TierFetchOffsetIndexResult lookup(TierObjectStoreResponse response, ObjectMetadata metadata,
                                                     long startOffset, long endOffset) throws IOException {
        ByteBuffer index = ByteBuffer.wrap(response.getInputStream().readAllBytes());
        // Until an entry at or before the start offset is seen, the answer is the base offset at
        // position 0. An offset that precedes the first entry is therefore read from the segment's
        // start.
        OffsetPosition start = new OffsetPosition(metadata.baseOffset(), 0);
        while (index.remaining() >= ENTRY_SIZE) {
            OffsetPosition entry = new OffsetPosition(metadata.baseOffset() + index.getInt(), index.getInt());
            // Example: base 1000 and entries at 1002, 1005, 1008 and 1011, with start offset 1006.
            // The first entry past the start is 1008, so the answer is the 1005 entry. An end
            // offset of 1009 yields the 1011 entry, while 1011 yields null.
            if (entry.offset > startOffset) {
                return new TierFetchOffsetIndexResult(start, endOffset >= 0 ? firstPast(entry, index, metadata,
                    endOffset) : null);
            }
            start = entry;
        }
        // Reached when every entry is at or before the start offset, or when the index is empty;
        // the last entry seen, or position 0, is the answer.
        return new TierFetchOffsetIndexResult(start, null);
    }

    private static OffsetPosition firstPast(OffsetPosition entry, ByteBuffer index, ObjectMetadata metadata,
                                            long endOffset) {
        // The entry passed in is already past the start. If it is also past the end offset, it is
        // returned without reading further.
        while (entry.offset <= endOffset) {
            if (index.remaining() < ENTRY_SIZE) {
                return null;
            }
            entry = new OffsetPosition(metadata.baseOffset() + index.getInt(), index.getInt());
        }
        return entry;
    }
}
