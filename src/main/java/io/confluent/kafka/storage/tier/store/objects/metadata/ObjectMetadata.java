package io.confluent.kafka.storage.tier.store.objects.metadata;

import org.apache.kafka.common.Uuid;

/**
 * Identifies one tiered segment: its topic id and partition, its object id, and its base offset, to
 * which the offsets in its indexes are relative.
 */
public record ObjectMetadata(Uuid topicId, int partition, Uuid objectId, long baseOffset) {
}
