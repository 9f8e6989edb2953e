// Stand-in for the broker's topics delta: the topics image before the update, the changed topics and the deleted ones.
package org.apache.kafka.image;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.Uuid;

public record TopicsDelta(TopicsImage image, Map<Uuid, TopicDelta> changedTopics, Set<Uuid> deletedTopicIds) {
}
