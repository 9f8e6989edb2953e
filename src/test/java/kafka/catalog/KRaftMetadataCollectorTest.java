/*
 * Feeds the catalog metadata collector hand-built metadata images and deltas and checks the events
 * it sends to an in-memory emitter. Each event payload is decoded as a MetadataChange and reduced
 * to its type, operation and source, so expectations read like "DELTA CREATE lkc-a". Events pile
 * up in the emitter across updates within a test, so an index into emitted() counts every event
 * since the collector was built. The tests cover leadership gating, per-tenant topic and cluster
 * link deltas, single-tenant routing, per-tenant snapshots, emission errors, and start and stop.
 */
package kafka.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig.LinkMode;
import io.confluent.link.api.MirrorTopic;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.telemetry.api.events.Event;
import io.confluent.telemetry.api.events.InMemoryEventEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.image.ClusterLinksDelta;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.ConfigurationsDelta;
import org.apache.kafka.image.ConfigurationsImage;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.MetadataProvenance;
import org.apache.kafka.image.TopicDelta;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsDelta;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.image.loader.LoaderManifestType;
import org.apache.kafka.metadata.PartitionRegistration;
import org.apache.kafka.metadata.TopicType;
import org.apache.kafka.raft.LeaderAndEpoch;
import org.junit.jupiter.api.Test;

public class KRaftMetadataCollectorTest {
  private static final Uuid LINK_ID = Uuid.randomUuid();
  /**
   * The link's name carries the tenant prefix: in multitenant mode its events go to source lkc-b
   * and report the name link.
   */
  private static final ClusterLink LINK = new ClusterLink("lkc-b_link", LINK_ID, "remote", LinkMode.DESTINATION);
  /**
   * The source topic lkc-src_t shows up in mirror metadata as t, together with LINK's name and
   * remote cluster.
   */
  private static final MirrorTopic MIRROR = new MirrorTopic("lkc-b_link", LINK_ID, Uuid.randomUuid(), "lkc-src_t",
      MirrorTopic.MirrorTopicState.ACTIVE, 5L);
  /**
   * The configs of LINK are keyed by its id under the cluster-link resource type.
   */
  private static final ConfigResource LINK_RESOURCE =
      new ConfigResource(ConfigResource.Type.CLUSTER_LINK, LINK_ID.toString());

  /**
   * JUnit's default lifecycle builds a new instance per test method, so events and metrics do not
   * carry over between tests.
   */
  private final Metrics metrics = new Metrics();
  private final InMemoryEventEmitter emitter = new InMemoryEventEmitter();

  private KRaftMetadataCollector collector(boolean multitenant) {
    // The collector sends through the emitter held by metrics, which is why the snapshot test can
    // swap it later and see errors counted.
    metrics.setEventEmitter(emitter);
    // multitenant is passed for two of the flags; every other argument is the same in all tests.
    KRaftMetadataCollector collector = new KRaftMetadataCollector(metrics, false, 0, 1, 10_000, "route",
        multitenant, multitenant, 1, new KafkaConfig(Map.of("log.retention.ms", "1000")), Time.SYSTEM);
    // Leader 1 at epoch 3 leaves the collector active, as the first test checks before moving
    // leadership to node 2.
    collector.onControllerChange(new LeaderAndEpoch(OptionalInt.of(1), 3));
    return collector;
  }

  private static TopicImage topic(String name, Uuid id, int partitions, MirrorTopic mirror) {
    Map<Integer, PartitionRegistration> registrations = new HashMap<>();
    for (int p = 0; p < partitions; p++) {
      // Every partition gets the same registration, so partition counts in events depend only on
      // the partitions argument.
      registrations.put(p, new PartitionRegistration(new int[] {1, 2, 3}, new int[] {3}, new int[] {1}));
    }
    // A null mirror becomes an empty Optional, which makes the topic a plain one.
    return new TopicImage(name, id, registrations, Optional.ofNullable(mirror), TopicType.REGULAR.id());
  }

  private static MetadataImage image(List<TopicImage> topics, Map<ConfigResource, Map<String, String>> configs,
      List<ClusterLink> links) {
    return new MetadataImage(1L, new org.apache.kafka.image.TopicsImage(topics), new ConfigurationsImage(configs),
        new ClusterLinksImage(links), null);
  }

  private static final MetadataImage EMPTY = image(List.of(), Map.of(), List.of());

  private static void update(KRaftMetadataCollector collector, MetadataImage before, TopicsDelta topics,
      ConfigurationsDelta configs, ClusterLinksDelta links, MetadataImage after) {
    // Null delta parts stand for kinds that did not change; the manifest marks the update as a log
    // delta.
    collector.onMetadataUpdate(new MetadataDelta(before, topics, configs, links, null), after,
        new LoaderManifest(LoaderManifestType.LOG_DELTA, new MetadataProvenance(1L)));
  }

  /** Each emitted event as "TYPE OP source", and its decoded change. */
  private List<String> emitted() {
    // Parses each payload twice, once for the operation and once for the source.
    return emitter.events().stream().map(e -> e.type() + " " + change(e).getOp() + " " + change(e).getSource())
        .collect(Collectors.toList());
  }

  private static MetadataChange change(Event event) {
    try {
      return MetadataChange.parseFrom(event.data());
    } catch (Exception e) {
      // An unparsable payload fails the test instead of being skipped.
      throw new AssertionError(e);
    }
  }

  private MetadataEvent event(int index) {
    // Reads only the first MetadataEvent of the change at that index.
    return change(emitter.events().get(index)).getEvents(0);
  }

  @Test
  public void activeOnlyOnTheLeadingNode() throws Exception {
    KRaftMetadataCollector collector = collector(true);
    // The gauge is read as a double: 1.0 while active, 0.0 when not.
    double gauge = (double) metrics.metric(metrics.metricName("active-collector", "catalog-metrics", ""))
        .metricValue();
    assertTrue(collector.isActive());
    assertEquals(1.0, gauge);
    assertNotNull(metrics.metric(metrics.metricName("delta-event-emit-total", "catalog-metrics", "")));

    // Leadership moves to node 2 at a higher epoch, which turns the collector off and unregisters
    // its delta counter and catalog metrics.
    collector.onControllerChange(new LeaderAndEpoch(OptionalInt.of(2), 4));
    assertFalse(collector.isActive());
    assertEquals(0.0, metrics.metric(metrics.metricName("active-collector", "catalog-metrics", "")).metricValue());
    assertNull(metrics.metric(metrics.metricName("delta-event-emit-total", "catalog-metrics", "")));
    assertNull(collector.catalogMetrics());

    TopicImage t = topic("lkc-a_t", Uuid.randomUuid(), 1, null);
    MetadataImage after = image(List.of(t), Map.of(), List.of());
    // A topic is created in a tenant while the collector is inactive, and a snapshot follows;
    // neither emits anything.
    update(collector, EMPTY, new TopicsDelta(EMPTY.topics(), Map.of(t.id(), new TopicDelta(Optional.empty())),
        Set.of()), null, null, after);
    collector.emitMetadataSnapshot().run();
    assertEquals(List.of(), emitter.events());

    collector.stop();
    // Stopping also unregisters the active-collector gauge.
    assertNull(metrics.metric(metrics.metricName("active-collector", "catalog-metrics", "")));
  }

  @Test
  public void topicsAreCreatedUpdatedAndDeletedPerTenant() {
    KRaftMetadataCollector collector = collector(true);
    // lkc-a_orders and lkc-b_mirror belong to tenants lkc-a and lkc-b; noprefix has no tenant
    // prefix and gets no event in multitenant mode.
    TopicImage a = topic("lkc-a_orders", Uuid.randomUuid(), 2, null);
    TopicImage b = topic("lkc-b_mirror", Uuid.randomUuid(), 1, null);
    TopicImage plain = topic("noprefix", Uuid.randomUuid(), 1, null);
    MetadataImage created = image(List.of(a, b, plain), Map.of(), List.of(LINK));
    // b's delta names MIRROR, so its create event carries mirror metadata.
    update(collector, EMPTY, new TopicsDelta(EMPTY.topics(), Map.of(a.id(), new TopicDelta(Optional.empty()),
        b.id(), new TopicDelta(Optional.of(MIRROR)), plain.id(), new TopicDelta(Optional.empty())), Set.of()),
        null, null, created);
    // Compared as sets because the order of the two creates is not fixed.
    assertEquals(Set.of("DELTA CREATE lkc-a", "DELTA CREATE lkc-b"), Set.copyOf(emitted()));
    // Picks whichever of the first two events came from lkc-b.
    MetadataEvent mirrored = emitted().get(0).endsWith("lkc-b") ? event(0) : event(1);
    assertEquals("link", mirrored.getTopicMetadata().getMirrorTopicMetadata().getLinkName());
    assertEquals("t", mirrored.getTopicMetadata().getMirrorTopicMetadata().getSourceTopicName());
    assertEquals("remote", mirrored.getTopicMetadata().getMirrorTopicMetadata().getRemoteClusterId());
    assertEquals(2, mirrored.getTopicMetadata().getReplicationFactor());

    // A partition is added; b is touched without a change that is emitted.
    TopicImage grown = topic("lkc-a_orders", a.id(), 3, null);
    MetadataImage changed = image(List.of(grown, b, plain), Map.of(), List.of(LINK));
    // Only a's partition count changed, so touching b yields no event and the total stays at
    // three.
    update(collector, created, new TopicsDelta(created.topics(), Map.of(a.id(), new TopicDelta(Optional.empty()),
        b.id(), new TopicDelta(Optional.empty())), Set.of()), null, null, changed);
    assertEquals("DELTA UPDATE lkc-a", emitted().get(2));
    assertEquals(3, event(2).getTopicMetadata().getPartitionsCount());
    assertEquals(3, emitted().size());

    ConfigResource orders = new ConfigResource(ConfigResource.Type.TOPIC, "lkc-a_orders");
    MetadataImage configured = image(List.of(grown, b, plain), Map.of(orders, Map.of("retention.ms", "7")),
        List.of(LINK));
    // A topic config change with no topic delta is enough for an UPDATE, and retention.ms 7
    // arrives as 7.
    update(collector, changed, null, new ConfigurationsDelta(Map.of(orders, Map.of("retention.ms", "7"))), null,
        configured);
    assertEquals("DELTA UPDATE lkc-a", emitted().get(3));
    assertEquals(7L, event(3).getTopicMetadata().getRetentionMs());

    MetadataImage deleted = image(List.of(b), Map.of(), List.of(LINK));
    // a and plain are both deleted, but only a has a tenant, so a single DELETE follows; its name
    // loses the lkc-a_ prefix and its id is kept.
    update(collector, configured, new TopicsDelta(configured.topics(), Map.of(), Set.of(a.id(), plain.id())), null,
        null, deleted);
    assertEquals(List.of("DELTA DELETE lkc-a"), emitted().subList(4, emitted().size()));
    assertEquals("orders", event(4).getTopicMetadata().getTopicName());
    assertEquals(a.id().toString(), event(4).getTopicMetadata().getTopicId());
  }

  @Test
  public void singleTenantTopicsGoToTheDefaultTenant() {
    // Without multitenancy, topic names are kept whole and events go to the default tenant source.
    KRaftMetadataCollector collector = collector(false);
    TopicImage t = topic("orders", Uuid.randomUuid(), 1, null);
    update(collector, EMPTY, new TopicsDelta(EMPTY.topics(), Map.of(t.id(), new TopicDelta(Optional.empty())),
        Set.of()), null, null, image(List.of(t), Map.of(), List.of()));
    assertEquals(List.of("DELTA CREATE " + KRaftMetadataCollector.DEFAULT_TENANT), emitted());
    assertEquals("orders", event(0).getTopicMetadata().getTopicName());
  }

  @Test
  public void linksAreCreatedUpdatedAndDeleted() {
    KRaftMetadataCollector collector = collector(false);
    // Of these three keys, only acl.sync.enable reaches the emitted config map; connection.mode is
    // reported in a field of its own.
    Map<ConfigResource, Map<String, String>> configs = Map.of(LINK_RESOURCE,
        Map.of("acl.sync.enable", "true", "sasl.jaas.config", "secret", "connection.mode", "INBOUND"));
    MetadataImage created = image(List.of(), configs, List.of(LINK));
    update(collector, EMPTY, null, null, new ClusterLinksDelta(Set.of(LINK_ID), Set.of()), created);
    assertEquals(List.of("DELTA CREATE default"), emitted());
    assertEquals("INBOUND", event(0).getClusterLinkMetadata().getConnectionMode());
    assertEquals(Map.of("acl.sync.enable", "true"), event(0).getClusterLinkMetadata().getConfig().getConfigsMap());
    assertTrue(event(0).getClusterLinkMetadata().hasCreateTime());

    // Re-applying the link's configs with no link delta produces an UPDATE carrying an update
    // time.
    update(collector, created, null, new ConfigurationsDelta(configs), null, created);
    assertEquals("DELTA UPDATE default", emitted().get(1));
    assertTrue(event(1).getClusterLinkMetadata().hasUpdateTime());

    TopicImage mirror = topic("mirrored", Uuid.randomUuid(), 1, MIRROR);
    MetadataImage linked = image(List.of(mirror), configs, List.of(LINK));
    // The unlinked image drops the link, its configs and the mirror setting of topic mirrored.
    MetadataImage unlinked = image(List.of(topic("mirrored", mirror.id(), 1, null)), Map.of(), List.of());
    update(collector, linked, null, null, new ClusterLinksDelta(Set.of(), Set.of(LINK_ID)), unlinked);
    // The link's DELETE comes first, then an UPDATE for the topic it mirrored, now without mirror
    // metadata.
    assertEquals(List.of("DELTA DELETE default", "DELTA UPDATE default"), emitted().subList(2, 4));
    assertEquals(LINK_ID.toString(), event(2).getClusterLinkMetadata().getClusterLinkId());
    assertEquals("mirrored", event(3).getTopicMetadata().getTopicName());
    assertFalse(event(3).getTopicMetadata().hasMirrorTopicMetadata());
  }

  @Test
  public void multitenantLinksSendNoConfigs() {
    KRaftMetadataCollector collector = collector(true);
    // The same link in multitenant mode is routed to lkc-b by its name, and its config is left out
    // of the event entirely.
    update(collector, EMPTY, null, null, new ClusterLinksDelta(Set.of(LINK_ID), Set.of()),
        image(List.of(), Map.of(LINK_RESOURCE, Map.of("acl.sync.enable", "true")), List.of(LINK)));
    assertEquals(List.of("DELTA CREATE lkc-b"), emitted());
    assertEquals("link", event(0).getClusterLinkMetadata().getClusterLinkName());
    assertFalse(event(0).getClusterLinkMetadata().hasConfig());
  }

  @Test
  public void snapshotsArePerTenantWithTopicsAndLinksTogether() throws Exception {
    KRaftMetadataCollector collector = collector(true);
    // Snapshots taken before any image and after an empty image both emit nothing.
    collector.emitMetadataSnapshot().run();
    update(collector, EMPTY, null, null, null, EMPTY);
    collector.emitMetadataSnapshot().run();
    assertEquals(List.of(), emitted());

    // Three topics, one without a tenant prefix, plus LINK; the snapshot gives one event per
    // tenant and none for z.
    update(collector, EMPTY, null, null, null, image(List.of(topic("lkc-a_x", Uuid.randomUuid(), 1, null),
        topic("lkc-b_y", Uuid.randomUuid(), 1, MIRROR), topic("z", Uuid.randomUuid(), 1, null)), Map.of(),
        List.of(LINK)));
    collector.emitMetadataSnapshot().run();
    assertEquals(Set.of("SNAPSHOT SNAPSHOT lkc-a", "SNAPSHOT SNAPSHOT lkc-b"), Set.copyOf(emitted()));
    MetadataChange b = change(emitter.events().stream().filter(e -> change(e).getSource().equals("lkc-b"))
        .findFirst().get());
    // lkc-b's snapshot holds its topic first and its link second, in one change.
    assertEquals("y", b.getEvents(0).getTopicMetadata().getTopicName());
    assertEquals("link", b.getEvents(1).getClusterLinkMetadata().getClusterLinkName());

    // An emitter whose future completes with false makes each of the two tenant snapshots count as
    // a handling error; awaitCount polls until both are counted.
    metrics.setEventEmitter(e -> CompletableFuture.completedFuture(false));
    collector.emitMetadataSnapshot().run();
    MetadataEventUtilsTest.awaitCount(metrics, "collector-event-handle-error", 2);

    collector.start();
    // A second start without a stop in between throws IllegalStateException.
    assertThrows(IllegalStateException.class, collector::start);
    collector.stop();
  }
}
