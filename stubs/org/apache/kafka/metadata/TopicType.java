// Stand-in for the broker's topic types: regular topics, and virtual ones that hold no partitions of their own.
package org.apache.kafka.metadata;

public enum TopicType {
    REGULAR((byte) 0),
    VIRTUAL((byte) 1);

    private final byte id;

    TopicType(byte id) {
        this.id = id;
    }

    public byte id() {
        return id;
    }
}
