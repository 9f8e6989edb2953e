/*
 * Tests the static helpers that turn log configs and cluster link settings into catalog events and
 * emit them. They cover which topic fields appear in base and full events, how cleanup.policy maps
 * to an enum, and how a snapshot is split into pages that share one snapshot id. They also cover
 * how emission outcomes are counted per event type, when two events count as changed, how a link's
 * connection mode is read, and which link configs pass the allowlist. logConfig, count and
 * awaitCount are package-visible for reuse by KRaftMetadataCollectorTest.
 */
package kafka.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.util.Timestamps;

import io.confluent.link.api.ClusterLinkConfig.LinkMode;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata.CleanupPolicy;
import io.confluent.telemetry.api.events.Event;
import io.confluent.telemetry.api.events.InMemoryEventEmitter;
import io.confluent.telemetry.api.events.NoOpEventEmitter;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import kafka.server.link.ConnectionMode;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.image.ConfigurationsImage;
import org.apache.kafka.storage.internals.log.LogConfig;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataEventUtilsTest {
  private static final Logger LOG = LoggerFactory.getLogger(MetadataEventUtilsTest.class);
  private static final Uuid TOPIC_ID = Uuid.randomUuid();

  /**
   * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException when
   * reading the last key's value. The defaults map supplies retention.ms 1000 and
   * max.message.bytes 4096 unless an override replaces them.
   */
  static LogConfig logConfig(String... overrides) {
    Properties props = new Properties();
    for (int i = 0; i < overrides.length; i += 2) {
      props.put(overrides[i], overrides[i + 1]);
    }
    return LogConfig.fromProps(Map.of("retention.ms", "1000", "max.message.bytes", "4096"), props);
  }

  /**
   * Sets every value the full event reads, each away from its default, so base and full events can
   * be told apart.
   */
  private static final LogConfig FULL = logConfig("cleanup.policy", "compact", "retention.ms", "5000",
      "compression.type", "zstd", "min.cleanable.dirty.ratio", "0.3",
      "unclean.leader.election.enable", "true", "message.timestamp.type", "LogAppendTime",
      "leader.replication.throttled.replicas", "0:1,1:2");

  private static TopicMetadata topic(LogConfig config, boolean full) {
    // Three partitions, replication factor 2, an update time of 20 ms and no create time.
    return MetadataEventUtils.topicMetadataEventFromLogConfig(config, "orders", TOPIC_ID, 3, 2, null, full,
        Timestamps.fromMillis(20), null).getTopicMetadata();
  }

  static double count(Metrics metrics, String sensor) {
    // Reads the cumulative "<sensor>-total" metric of the catalog-metrics group.
    return (double) metrics.metric(metrics.metricName(sensor + "-total", "catalog-metrics", ""))
        .metricValue();
  }

  static void awaitCount(Metrics metrics, String sensor, double expected) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about five seconds in all, then asserts, so a timeout
    // reports the last count seen.
    for (int i = 0; i < 500 && count(metrics, sensor) != expected; i++) {
      Thread.sleep(10);
    }
    assertEquals(expected, count(metrics, sensor), sensor);
  }

  @Test
  public void topicEventSetsBaseConfigsAndAdditionalOnesOnlyWhenFull() {
    TopicMetadata base = topic(FULL, false);
    assertEquals("orders", base.getTopicName());
    assertEquals(TOPIC_ID.toString(), base.getTopicId());
    assertEquals(3, base.getPartitionsCount());
    assertEquals(2, base.getReplicationFactor());
    assertEquals(CleanupPolicy.COMPACT, base.getCleanupPolicy());
    assertEquals(5000L, base.getRetentionMs());
    // max.message.bytes comes from the defaults, since FULL does not set it.
    assertEquals(4096, base.getMaxMessageBytes());
    // Base events leave compression and throttled replicas unset even though FULL sets them; only
    // full events carry them.
    assertEquals(TopicMetadata.CompressionType.COMPRESSION_TYPE_UNSPECIFIED, base.getCompressionType());
    assertEquals(0, base.getLeaderReplicationThrottledReplicasCount());
    assertEquals(20L, Timestamps.toMillis(base.getUpdateTime()));
    assertFalse(base.hasCreateTime());
    assertFalse(base.hasMirrorTopicMetadata());

    TopicMetadata full = topic(FULL, true);
    assertEquals(TopicMetadata.CompressionType.ZSTD, full.getCompressionType());
    assertEquals(0.3, full.getMinCleanableDirtyRatio());
    assertTrue(full.getUncleanLeaderElectionEnable());
    assertEquals("LogAppendTime", full.getMessageTimestampType());
    assertEquals(List.of("0:1", "1:2"), full.getLeaderReplicationThrottledReplicasList());

    // No overrides and only a create time: retention falls back to 1000 and compression to
    // PRODUCER.
    TopicMetadata defaults = MetadataEventUtils.topicMetadataEventFromLogConfig(logConfig(), "t", TOPIC_ID, 1, 1,
        null, true, null, Timestamps.fromMillis(10)).getTopicMetadata();
    assertEquals(1000L, defaults.getRetentionMs());
    assertEquals(TopicMetadata.CompressionType.PRODUCER, defaults.getCompressionType());
    assertEquals(10L, Timestamps.toMillis(defaults.getCreateTime()));
    assertFalse(defaults.hasUpdateTime());
  }

  @Test
  public void cleanupPolicyFollowsCompactAndDeleteFlags() {
    assertEquals(CleanupPolicy.COMPACT_DELETE,
        MetadataEventUtils.cleanupPolicyFromLogConfig(logConfig("cleanup.policy", "compact,delete")));
    assertEquals(CleanupPolicy.COMPACT,
        MetadataEventUtils.cleanupPolicyFromLogConfig(logConfig("cleanup.policy", "compact")));
    assertEquals(CleanupPolicy.DELETE,
        MetadataEventUtils.cleanupPolicyFromLogConfig(logConfig("cleanup.policy", "delete")));
    // An empty policy list maps to UNSPECIFIED.
    assertEquals(CleanupPolicy.UNSPECIFIED,
        MetadataEventUtils.cleanupPolicyFromLogConfig(logConfig("cleanup.policy", "")));
  }

  /**
   * Yields topic events topic-0 to topic-(topics-1) and link events link-0 to link-(links-1), each
   * a deletion event stamped at 1 ms.
   */
  private static MetadataEventProvider<Integer, Integer> provider(int topics, int links) {
    return new MetadataEventProvider<>() {
      public Iterable<Integer> topicIterable() {
        return java.util.stream.IntStream.range(0, topics).boxed().toList();
      }

      public MetadataEvent getTopicMetadata(Integer topic) {
        return MetadataEventUtils.topicMetadataEventForDeletion("topic-" + topic, java.util.Optional.empty(),
            Timestamps.fromMillis(1));
      }

      public Iterable<Integer> clusterLinkIterable() {
        return java.util.stream.IntStream.range(0, links).boxed().toList();
      }

      public MetadataEvent getClusterLinkMetadata(Integer link) {
        return MetadataEventUtils.clusterLinkMetadataEventForDeletion("link-" + link, java.util.Optional.empty(),
            Timestamps.fromMillis(1));
      }
    };
  }

  @Test
  public void snapshotIsPagedWithOneIdAndOnlyTheLastPageFlagged() throws Exception {
    InMemoryEventEmitter emitter = new InMemoryEventEmitter();
    // The size of one topic event encoded as field 3, used to set the page limit.
    int eventSize = com.google.protobuf.CodedOutputStream.computeMessageSize(3,
        provider(1, 0).getTopicMetadata(0));
    // Two events fit on a page; a third one reaches the limit.
    MetadataEventUtils.buildAndEmitSnapshot("lkc-1", provider(3, 2), 2 * eventSize + 1, 7, "catalog", emitter, null,
        LOG);
    List<Event> pages = emitter.events();
    // Three topics and two links make five events across three pages, and the middle page mixes
    // the last topic with the first link.
    assertEquals(3, pages.size());
    Set<String> snapshotIds = new java.util.HashSet<>();
    for (int page = 0; page < pages.size(); page++) {
      Event event = pages.get(page);
      assertEquals(MetadataEventUtils.METADATA_SNAPSHOT, event.type());
      // The page index is a string counted from 0, and lastpage is "true" only on the third page.
      assertEquals(String.valueOf(page), event.extensions().get("page"));
      assertEquals(String.valueOf(page == 2), event.extensions().get("lastpage"));
      assertEquals("7", event.extensions().get("epoch"));
      assertEquals("catalog", event.extensions().get("route"));
      assertEquals("lkc-1", event.extensions().get("partitionkey"));
      snapshotIds.add(event.extensions().get("snapshotid"));
    }
    // Every page carries the same snapshot id.
    assertEquals(1, snapshotIds.size());
    MetadataChange second = MetadataChange.parseFrom(pages.get(1).data());
    assertEquals("topic-2", second.getEvents(0).getTopicMetadata().getTopicName());
    assertEquals("link-0", second.getEvents(1).getClusterLinkMetadata().getClusterLinkName());

    InMemoryEventEmitter none = new InMemoryEventEmitter();
    MetadataEventUtils.buildAndEmitSnapshot("lkc-1", provider(0, 0), 100, 7, "catalog", none, null, LOG);
    // With nothing to send, no page is emitted, not even an empty last one.
    assertEquals(List.of(), none.events());
  }

  @Test
  public void emitRefusesNoOpAndCountsOutcomesByType() throws Exception {
    Metrics metrics = new Metrics();
    CatalogMetrics catalogMetrics = new CatalogMetrics(metrics, () -> 0);
    MetadataChange change = MetadataEventUtils.entityCreateEvent("lkc-1",
        MetadataEventUtils.topicMetadataEventForDeletion("t", java.util.Optional.empty(), Timestamps.fromMillis(1)));
    Event delta = MetadataEventUtils.topicMetadataDeltaCloudEvent(change, 1, null);
    Event snapshot = MetadataEventUtils.metadataSnapshotCloudEvent(change, 1, null, 0, true, Uuid.randomUuid());

    // NoOpEventEmitter is refused outright with IllegalStateException rather than counted.
    assertThrows(IllegalStateException.class,
        () -> MetadataEventUtils.emitAndLogError(new NoOpEventEmitter(), delta, catalogMetrics, LOG));
    // A future completing with false is counted as a handling error, not thrown.
    MetadataEventUtils.emitAndLogError(e -> CompletableFuture.completedFuture(false), delta, catalogMetrics, LOG);
    awaitCount(metrics, "collector-event-handle-error", 1);
    InMemoryEventEmitter emitter = new InMemoryEventEmitter();
    MetadataEventUtils.emitAndLogError(emitter, snapshot, catalogMetrics, LOG);
    MetadataEventUtils.emitAndLogError(emitter, delta, catalogMetrics, LOG);
    MetadataEventUtils.emitAndLogError(emitter, delta, catalogMetrics, LOG);
    // Successful emits are counted by event type: one snapshot and two deltas.
    awaitCount(metrics, "snapshot-event-emit", 1);
    awaitCount(metrics, "delta-event-emit", 2);
    // The delta's source names tenant lkc-1 and topic t, its subject is topic, and paging
    // extensions appear only on snapshots.
    assertEquals("crn://confluent.cloud/kafka=lkc-1/topic=t", delta.source());
    assertEquals("topic", delta.subject());
    assertFalse(delta.extensions().containsKey("page"));
  }

  @Test
  public void changesAreFoundByConfigAndIdentity() {
    MetadataEvent event = MetadataEvent.newBuilder().setTopicMetadata(topic(FULL, true)).build();
    // Differs from FULL only in min.cleanable.dirty.ratio 0.4 and throttled replicas 0:1.
    TopicMetadata otherRatio = topic(logConfig("cleanup.policy", "compact", "retention.ms", "5000",
        "compression.type", "zstd", "min.cleanable.dirty.ratio", "0.4", "unclean.leader.election.enable", "true",
        "message.timestamp.type", "LogAppendTime", "leader.replication.throttled.replicas", "0:1"), true);
    // The diff names exactly those two keys.
    assertEquals(Set.of("min.cleanable.dirty.ratio", "leader.replication.throttled.replicas"),
        MetadataEventUtils.topicLogConfigDiff(event.getTopicMetadata(), otherRatio));
    assertTrue(MetadataEventUtils.eventHasChanged(event, MetadataEvent.newBuilder().setTopicMetadata(otherRatio).build()));
    // A changed partition count alone also counts as a change, though it is not a config.
    assertTrue(MetadataEventUtils.eventHasChanged(event, MetadataEvent.newBuilder()
        .setTopicMetadata(event.getTopicMetadata().toBuilder().setPartitionsCount(4)).build()));
    // A missing previous event counts as changed; two missing events do not.
    assertTrue(MetadataEventUtils.eventHasChanged(null, event));
    assertFalse(MetadataEventUtils.eventHasChanged(null, null));
    // Only the times differ.
    assertFalse(MetadataEventUtils.eventHasChanged(event, MetadataEvent.newBuilder()
        .setTopicMetadata(event.getTopicMetadata().toBuilder().setUpdateTime(Timestamps.fromMillis(99))).build()));
  }

  @Test
  public void connectionModeIsReadOrDefaulted() {
    // "in" has a valid mode in lower case, and "bad" has an unparsable one.
    ConfigurationsImage configs = new ConfigurationsImage(Map.of(
        new ConfigResource(ConfigResource.Type.CLUSTER_LINK, "in"), Map.of("connection.mode", "inbound"),
        new ConfigResource(ConfigResource.Type.CLUSTER_LINK, "bad"), Map.of("connection.mode", "sideways")));
    // The stored value is matched regardless of case.
    assertEquals(ConnectionMode.INBOUND(),
        MetadataEventUtils.getOrDefaultClusterLinkConnectionMode(configs, LinkMode.DESTINATION, "in", LOG));
    // An unparsable value falls back to OUTBOUND for a destination link.
    assertEquals(ConnectionMode.OUTBOUND(),
        MetadataEventUtils.getOrDefaultClusterLinkConnectionMode(configs, LinkMode.DESTINATION, "bad", LOG));
    // A link with no configs at all also gets OUTBOUND, here for a source link.
    assertEquals(ConnectionMode.OUTBOUND(),
        MetadataEventUtils.getOrDefaultClusterLinkConnectionMode(configs, LinkMode.SOURCE, "missing", LOG));
  }

  @Test
  public void allowlistKeepsOnlyAllowedKeys() {
    Properties defaults = new Properties();
    defaults.setProperty("acl.sync.enable", "true");
    // props is layered over defaults, so acl.sync.enable is visible only through the defaults
    // layer.
    Properties props = new Properties(defaults);
    props.setProperty("bootstrap.servers", "remote:9092");
    props.setProperty("sasl.jaas.config", "secret");
    // Values from the defaults layer pass the filter too, while sasl.jaas.config is dropped.
    assertEquals(Map.of("bootstrap.servers", "remote:9092", "acl.sync.enable", "true"),
        UsmClusterLinkConfigAllowlist.filter(props));
    assertEquals(Map.of("acl.sync.enable", "true"),
        UsmClusterLinkConfigAllowlist.filter(new Properties(defaults)));
    // Null and empty properties both give an empty map.
    assertEquals(Map.of(), UsmClusterLinkConfigAllowlist.filter(null));
    assertEquals(Map.of(), UsmClusterLinkConfigAllowlist.filter(new Properties()));
  }
}
