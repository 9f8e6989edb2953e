/*
 * Serves one snapshot: the id sets are handed out as given, and each event is built on request by
 * the collector. Every topic and link event comes from the same captured image, so one snapshot
 * never mixes image versions. Iteration order is whatever the given sets yield.
 */
package kafka.catalog;

import io.confluent.protobuf.events.catalog.v1.MetadataEvent;

import java.util.Set;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicImage;

/**
 * The topics and cluster links of one tenant's snapshot, by id, with their events built from one
 * image.
 */
public class KRaftMetadataEventProvider implements MetadataEventProvider<Uuid, Uuid> {
  private final KRaftMetadataCollector collector;
  private final Set<Uuid> topicIds;
  private final Set<Uuid> linkIds;
  private final MetadataImage image;

  public KRaftMetadataEventProvider(KRaftMetadataCollector collector, Set<Uuid> topicIds, Set<Uuid> linkIds,
      MetadataImage image) {
    this.collector = collector;
    this.topicIds = topicIds;
    this.linkIds = linkIds;
    this.image = image;
  }

  @Override
  public Iterable<Uuid> topicIterable() {
    return topicIds;
  }

  @Override
  public MetadataEvent getTopicMetadata(Uuid topicId) {
    TopicImage topic = image.topics().getTopic(topicId);
    // Passes the topic's mirror when it has one and null otherwise. Both boolean flags are false,
    // as on the link path.
    return collector.getMetadataUpdateEventFromTopicImage(image, topic, false, false,
        topic.mirrorTopic().orElse(null));
  }

  @Override
  public Iterable<Uuid> clusterLinkIterable() {
    return linkIds;
  }

  @Override
  public MetadataEvent getClusterLinkMetadata(Uuid linkId) {
    // Looks the link up by id in the image's link map.
    return collector.getMetadataUpdateEventFromClusterLinkImage(image, image.clusterLinks().linksById().get(linkId),
        false, false);
  }
}
