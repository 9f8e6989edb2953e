// Stand-in for the broker's metadata image: a plain holder that the host's part builds.
package org.apache.kafka.image;

public final class MetadataImage {
    private final long offset;
    private final ConfluentKeyValueStreamsImage confluentKeyValueStreams;

    public MetadataImage(long offset, ConfluentKeyValueStreamsImage confluentKeyValueStreams) {
        this.offset = offset;
        this.confluentKeyValueStreams = confluentKeyValueStreams;
    }

    public long offset() {
        return offset;
    }

    public ConfluentKeyValueStreamsImage confluentKeyValueStreams() {
        return confluentKeyValueStreams;
    }
}
