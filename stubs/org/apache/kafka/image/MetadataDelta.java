// Stand-in for the broker's metadata delta: a plain holder; a part is null when the update leaves it unchanged.
package org.apache.kafka.image;

public final class MetadataDelta {
    private final ConfluentKeyValueStreamsDelta confluentKeyValueStreamsDelta;

    public MetadataDelta(ConfluentKeyValueStreamsDelta confluentKeyValueStreamsDelta) {
        this.confluentKeyValueStreamsDelta = confluentKeyValueStreamsDelta;
    }

    public ConfluentKeyValueStreamsDelta confluentKeyValueStreamsDelta() {
        return confluentKeyValueStreamsDelta;
    }
}
