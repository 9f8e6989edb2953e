package io.confluent.kafka.storage.tier.store.objects;

/**
 * The parts of a tiered segment that the object store holds.
 */
public enum FragmentType {
    SEGMENT,
    OFFSET_INDEX,
    TIMESTAMP_INDEX
}
