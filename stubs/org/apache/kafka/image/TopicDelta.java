// Stand-in for the broker's delta of one topic: the mirror topic state it carries, if any.
package org.apache.kafka.image;

import io.confluent.link.api.MirrorTopic;

import java.util.Optional;

public record TopicDelta(Optional<MirrorTopic> latestMirrorTopicState) {
}
