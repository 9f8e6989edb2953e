package io.confluent.link.api;

import org.apache.kafka.common.Uuid;

/**
 * A mirror topic's link, its source topic, and its state since timeMs.
 */
public record MirrorTopic(String linkName, Uuid linkId, Uuid sourceTopicId, String sourceTopicName,
                          MirrorTopicState mirrorState, long timeMs) {

  public enum MirrorTopicState {
    ACTIVE,
    PAUSED,
    STOPPED,
    FAILED
  }
}
