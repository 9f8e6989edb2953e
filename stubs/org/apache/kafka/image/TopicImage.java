// Stand-in for the broker's image of one topic.
package org.apache.kafka.image;

import io.confluent.link.api.MirrorTopic;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.metadata.PartitionRegistration;

public record TopicImage(String name, Uuid id, Map<Integer, PartitionRegistration> partitions,
                         Optional<MirrorTopic> mirrorTopic, byte topicType) {
}
