// The host's part for the catalog collector: plays the controller, which tells the collector that this
// node leads, and the metadata loader, which publishes three updates to it; prints every emitted event.
package examples;

import com.google.protobuf.TextFormat;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig.LinkMode;
import io.confluent.link.api.MirrorTopic;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.telemetry.api.events.Event;
import io.confluent.telemetry.api.events.InMemoryEventEmitter;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import kafka.catalog.KRaftMetadataCollector;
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
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.image.loader.LoaderManifestType;
import org.apache.kafka.metadata.PartitionRegistration;
import org.apache.kafka.metadata.TopicType;
import org.apache.kafka.raft.LeaderAndEpoch;

/**
 * Drives the collector through one leadership notice and three metadata updates at offsets 10, 20
 * and 30, waits for a SNAPSHOT event, then stops the collector and prints each event it emitted.
 */
public class CatalogCollectorExample {
    private static final int NODE_ID = 1;

    /**
     * Builds a topic with partitions 0 to partitions-1, each registered with the same arrays {1,
     * 2, 3} and two empty ones; for example, partitions = 3 gives the keys 0, 1 and 2.
     */
    static TopicImage topic(String name, Uuid id, int partitions, Optional<MirrorTopic> mirror) {
        Map<Integer, PartitionRegistration> registrations = new java.util.HashMap<>();
        for (int p = 0; p < partitions; p++) {
            registrations.put(p, new PartitionRegistration(new int[] {1, 2, 3}, new int[0], new int[0]));
        }
        return new TopicImage(name, id, registrations, mirror, TopicType.REGULAR.id());
    }

    /**
     * The fifth image component is always null here; only topics, configurations and cluster links
     * vary between the steps.
     */
    static MetadataImage image(long offset, List<TopicImage> topics, Map<ConfigResource, Map<String, String>> configs,
                               List<ClusterLink> links) {
        return new MetadataImage(offset, new TopicsImage(topics), new ConfigurationsImage(configs),
            new ClusterLinksImage(links), null);
    }

    /**
     * The manifest's provenance takes the image's own offset, so the three publishes below reach
     * the collector as log deltas at offsets 10, 20 and 30, in that order.
     */
    static void publish(KRaftMetadataCollector collector, MetadataDelta delta, MetadataImage image) {
        collector.onMetadataUpdate(delta, image,
            new LoaderManifest(LoaderManifestType.LOG_DELTA, new MetadataProvenance(image.offset())));
    }

    public static void main(String[] args) throws Exception {
        Metrics metrics = new Metrics();
        // The collector is handed these Metrics, and whatever reaches this emitter is kept in
        // memory for the polling and printing at the end.
        InMemoryEventEmitter emitter = new InMemoryEventEmitter();
        metrics.setEventEmitter(emitter);
        // Broker settings that correspond to the three topic configs in CATALOG_TOPIC_CONFIGS:
        // retention, cleanup policy and maximum message size.
        KafkaConfig kafkaConfig = new KafkaConfig(Map.of("log.retention.hours", "168", "log.cleanup.policy", "delete",
            "message.max.bytes", "1048588"));
        KRaftMetadataCollector collector = new KRaftMetadataCollector(metrics, true, 1, 1, 100_000,
            "_confluent-catalog", true, true, NODE_ID, kafkaConfig, Time.SYSTEM);
        collector.start();
        // The leader id equals the NODE_ID passed to the collector's constructor.
        collector.onControllerChange(new LeaderAndEpoch(OptionalInt.of(NODE_ID), 5));

        Uuid ordersId = Uuid.randomUuid();
        Uuid paymentsId = Uuid.randomUuid();
        Uuid linkId = Uuid.randomUuid();
        // The tenant prefix is the text before the first underscore:
        // TenantHelpers.extractTenantPrefix("lkc-b_to-source", false) finds '_' at index 5 and
        // returns "lkc-b".
        ClusterLink link = new ClusterLink("lkc-b_to-source", linkId, "source-cluster", LinkMode.DESTINATION);
        // The mirror names the link by both name and id, and takes a fresh random id for its
        // source topic.
        MirrorTopic mirror = new MirrorTopic(link.linkName(), linkId, Uuid.randomUuid(), "payments",
            MirrorTopic.MirrorTopicState.ACTIVE, 1_700_000_000_000L);
        // Two tenants, lkc-a and lkc-b: orders has 3 partitions and no mirror, while payments has
        // 2 partitions and mirrors through the link.
        TopicImage orders = topic("lkc-a_orders", ordersId, 3, Optional.empty());
        TopicImage payments = topic("lkc-b_payments", paymentsId, 2, Optional.of(mirror));
        // A cluster link's configs are keyed by the link id's string form, not by the link name.
        ConfigResource linkResource = new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.toString());
        Map<ConfigResource, Map<String, String>> linkConfigs = Map.of(linkResource,
            Map.of("connection.mode", "INBOUND", "acl.sync.enable", "true"));

        // 1: two tenants' topics, one a mirror topic, and the cluster link.
        MetadataImage empty = image(0, List.of(), Map.of(), List.of());
        MetadataImage created = image(10, List.of(orders, payments), linkConfigs, List.of(link));
        // The delta starts from the empty image. It marks both topic ids as changed with no
        // deletions, carries the link's configs, and creates linkId. The resulting image is the
        // one at offset 10.
        publish(collector, new MetadataDelta(empty, new TopicsDelta(empty.topics(),
            Map.of(ordersId, new TopicDelta(Optional.empty()), paymentsId, new TopicDelta(Optional.of(mirror))),
            Set.of()), new ConfigurationsDelta(linkConfigs), new ClusterLinksDelta(Set.of(linkId), Set.of()), null),
            created);

        // 2: a topic config changes.
        ConfigResource ordersResource = new ConfigResource(ConfigResource.Type.TOPIC, "lkc-a_orders");
        Map<ConfigResource, Map<String, String>> retention = Map.of(ordersResource, Map.of("retention.ms", "3600000"));
        // Map.of gives an immutable map, so the link configs are copied into a HashMap before the
        // retention entry is added. The image therefore keeps the link's configs as well.
        Map<ConfigResource, Map<String, String>> configs = new java.util.HashMap<>(linkConfigs);
        configs.putAll(retention);
        MetadataImage changed = image(20, List.of(orders, payments), configs, List.of(link));
        // Only the configuration delta is set. The topics, links and last parts stay null because
        // nothing else changed between offset 10 and offset 20.
        publish(collector, new MetadataDelta(created, null, new ConfigurationsDelta(retention), null, null), changed);

        // 3: the link and a topic are deleted; the mirror topic stays, without its link.
        TopicImage unlinked = topic("lkc-b_payments", paymentsId, 2, Optional.empty());
        // The image keeps only payments, rebuilt with no mirror, and drops every config and link.
        MetadataImage deleted = image(30, List.of(unlinked), Map.of(), List.of());
        // The topics delta deletes orders by id, and the links delta removes linkId.
        publish(collector, new MetadataDelta(changed, new TopicsDelta(changed.topics(), Map.of(), Set.of(ordersId)),
            null, new ClusterLinksDelta(Set.of(), Set.of(linkId)), null), deleted);

        // Polls at most 100 times, 50 ms apart, which is about 5 seconds. The collector is stopped
        // whether or not a SNAPSHOT arrived, and whatever was emitted is printed.
        for (int i = 0; i < 100 && emitter.events().stream().noneMatch(e -> e.type().equals("SNAPSHOT")); i++) {
            Thread.sleep(50);
        }
        collector.stop();

        for (Event event : emitter.events()) {
            System.out.println(event.type() + " " + event.subject() + " " + event.source() + " " + event.extensions());
            // Each event's payload is parsed as a MetadataChange protobuf and printed compactly on
            // one line.
            System.out.println("  " + TextFormat.printer().shortDebugString(MetadataChange.parseFrom(event.data())));
        }
    }
}
