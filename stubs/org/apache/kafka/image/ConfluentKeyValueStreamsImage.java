// Stand-in for the broker's key-value stream image: per topic type value, the last offset and the entries.
package org.apache.kafka.image;

import java.nio.ByteBuffer;
import java.util.Map;

public final class ConfluentKeyValueStreamsImage {
    private final Map<Byte, Long> topicTypeOffset;
    public final Map<Byte, Map<ByteBuffer, ByteBuffer>> topicTypeKv;

    public ConfluentKeyValueStreamsImage(Map<Byte, Long> topicTypeOffset,
                                         Map<Byte, Map<ByteBuffer, ByteBuffer>> topicTypeKv) {
        this.topicTypeOffset = topicTypeOffset;
        this.topicTypeKv = topicTypeKv;
    }

    public Map<Byte, Long> topicTypeOffset() {
        return topicTypeOffset;
    }
}
