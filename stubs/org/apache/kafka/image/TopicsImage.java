// Stand-in for the broker's topics image: the topics by id and by name.
package org.apache.kafka.image;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.Uuid;

public final class TopicsImage {
    private final Map<Uuid, TopicImage> topicsById = new HashMap<>();
    private final Map<String, TopicImage> topicsByName = new HashMap<>();

    public TopicsImage(Collection<TopicImage> topics) {
        topics.forEach(topic -> {
            topicsById.put(topic.id(), topic);
            topicsByName.put(topic.name(), topic);
        });
    }

    public Map<String, TopicImage> topicsByName() {
        return topicsByName;
    }

    public TopicImage getTopic(Uuid id) {
        return topicsById.get(id);
    }

    public TopicImage getTopic(String name) {
        return topicsByName.get(name);
    }

    /**
     * The mirror topics of a cluster link, by topic id.
     */
    public Map<Uuid, TopicImage> topicsByLinkId(Uuid linkId) {
        return topicsById.values().stream()
            .filter(topic -> topic.mirrorTopic().map(mirror -> mirror.linkId().equals(linkId)).orElse(false))
            .collect(Collectors.toMap(TopicImage::id, topic -> topic));
    }
}
