// Stand-in for the broker's metadata delta: a plain holder of the image before the update and of
// each part's changes, null when the update leaves that part unchanged.
package org.apache.kafka.image;

public record MetadataDelta(MetadataImage image, TopicsDelta topicsDelta, ConfigurationsDelta configsDelta,
                            ClusterLinksDelta clusterLinksDelta,
                            ConfluentKeyValueStreamsDelta confluentKeyValueStreamsDelta) {

    /**
     * A delta that changes only key-value streams.
     */
    public MetadataDelta(ConfluentKeyValueStreamsDelta confluentKeyValueStreamsDelta) {
        this(null, null, null, null, confluentKeyValueStreamsDelta);
    }
}
