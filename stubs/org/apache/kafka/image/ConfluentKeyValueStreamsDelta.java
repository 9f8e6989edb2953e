// Stand-in for the broker's key-value stream delta: per topic type value, the entries the update changed.
package org.apache.kafka.image;

import java.nio.ByteBuffer;
import java.util.Map;

public record ConfluentKeyValueStreamsDelta(Map<Byte, Map<ByteBuffer, ByteBuffer>> keyValueStreamsChanges) {
}
