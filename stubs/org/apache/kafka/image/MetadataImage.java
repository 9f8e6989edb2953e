// Stand-in for the broker's metadata image: a plain holder that the host's part builds.
package org.apache.kafka.image;

import java.util.List;
import java.util.Map;

public record MetadataImage(long offset, TopicsImage topics, ConfigurationsImage configs, ClusterLinksImage clusterLinks,
                            ConfluentKeyValueStreamsImage confluentKeyValueStreams) {

    /**
     * An image that holds only key-value streams.
     */
    public MetadataImage(long offset, ConfluentKeyValueStreamsImage confluentKeyValueStreams) {
        this(offset, new TopicsImage(List.of()), new ConfigurationsImage(Map.of()), new ClusterLinksImage(List.of()),
            confluentKeyValueStreams);
    }

    public boolean isEmpty() {
        return topics.topicsByName().isEmpty() && clusterLinks.linksByName().isEmpty();
    }
}
