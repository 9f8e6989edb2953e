package kafka.tier;

import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

/**
 * A partition's offset-for-timestamp lookup that must be answered from a tiered segment.
 */
public class TierUnfetchedTimestampAndOffset {
    public final ObjectMetadata metadata;
    /** The target timestamp. */
    public final long timestamp;
    /** The segment's size in bytes. */
    public final int objectSize;
    /** The largest record batch that may be read. */
    public final int maxRecordBodySize;

    public TierUnfetchedTimestampAndOffset(ObjectMetadata metadata, long timestamp, int objectSize,
                                           int maxRecordBodySize) {
        this.metadata = metadata;
        this.timestamp = timestamp;
        this.objectSize = objectSize;
        this.maxRecordBodySize = maxRecordBodySize;
    }
}
