package kafka.catalog;

import io.confluent.protobuf.events.catalog.v1.MetadataEvent;

/**
 * The topics and cluster links of one snapshot, and the metadata event of each.
 *
 * @param <T> how a topic is identified
 * @param <L> how a cluster link is identified
 */
public interface MetadataEventProvider<T, L> {
  Iterable<T> topicIterable();

  MetadataEvent getTopicMetadata(T topic);

  Iterable<L> clusterLinkIterable();

  MetadataEvent getClusterLinkMetadata(L clusterLink);
}
