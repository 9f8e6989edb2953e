// Stand-in for the broker's internal topic types, whose values key the key-value stream maps.
package org.apache.kafka.metadata;

public enum InternalTopicType {
    RBAC_AUTH((byte) 1);

    private final byte value;

    InternalTopicType(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }
}
