// Stand-in for kafka-clients' ConfigResource, which it shadows: the resource types the broker's
// metadata holds configs for, cluster links among them.
package org.apache.kafka.common.config;

public record ConfigResource(Type type, String name) {
    public enum Type {
        TOPIC,
        CLUSTER_LINK
    }
}
