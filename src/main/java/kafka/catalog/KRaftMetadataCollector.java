/*
 * Turns KRaft metadata changes into per-tenant catalog events for topics and cluster links,
 * emitted only while this node is the controller leader. onControllerChange records the epoch and
 * flips isActive when the leader id equals nodeId. onMetadataUpdate stores every new image and,
 * when active, converts the delta into create, update and delete events. A single-threaded
 * scheduler, started by start(), periodically emits full per-tenant snapshots built from the last
 * stored image. The epoch, latest image, metrics holder and scheduler live in atomic fields shared
 * between the publisher callbacks and the snapshot thread, and tenants come from name prefixes or
 * the fixed "default" tenant.
 */
package kafka.catalog;

import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig;
import io.confluent.link.api.MirrorTopic;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.MirrorTopicMetadata;
import io.confluent.telemetry.api.events.Event;
import io.confluent.telemetry.api.events.EventEmitter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import kafka.common.TenantHelpers;
import kafka.server.KafkaConfig;
import kafka.server.link.ConnectionMode;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.controller.PartitionReassignmentReplicas;
import org.apache.kafka.image.ClusterLinksDelta;
import org.apache.kafka.image.ConfigurationsDelta;
import org.apache.kafka.image.ConfigurationsImage;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicDelta;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsDelta;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.image.publisher.MetadataPublisher;
import org.apache.kafka.metadata.TopicType;
import org.apache.kafka.raft.LeaderAndEpoch;
import org.apache.kafka.server.util.KafkaScheduler;
import org.apache.kafka.server.util.Scheduler;
import org.apache.kafka.storage.internals.log.LogConfig;
import org.slf4j.Logger;

/**
 * The loader drives it through the MetadataPublisher callbacks, while snapshots run on the
 * scheduler's own thread, so state read by both sides is kept in atomics.
 */
public class KRaftMetadataCollector implements MetadataPublisher {
  private final Logger log;

  /**
   * Passed unchanged to topicMetadataEventFromLogConfig for every topic event, in both deltas and
   * snapshots.
   */
  private final boolean fullConfigsEnable;
  /**
   * Both delays are in seconds and are converted to milliseconds only when the snapshot task is
   * scheduled.
   */
  private final int snapshotInitDelaySec;
  private final int snapshotIntervalSec;
  /**
   * Byte budget handed to buildAndEmitSnapshot for each tenant's snapshot.
   */
  private final int maxBytesInSnapshot;
  private final String destTopic;
  /**
   * When false, every topic maps to DEFAULT_TENANT instead of a name prefix.
   */
  private final boolean multitenantTopicsEnabled;
  /**
   * Also decides whether cluster link configs are attached to link events: they are only included
   * when this is false.
   */
  private final boolean multitenantClusterLinksEnabled;
  private final int nodeId;
  private final KafkaConfig kafkaConfig;

  /**
   * Null until the first update, then replaced on every update, even while inactive, so a node
   * that later becomes leader snapshots current state.
   */
  private final AtomicReference<MetadataImage> latestImage;

  private final AtomicBoolean isActive;

  /**
   * -1 until the first controller change; read when each event is built, so every event carries
   * the epoch current at that moment.
   */
  private final AtomicInteger epoch;

  private final Time time;

  private final Metrics metrics;

  private final MetricName activeCollectorMetricName;

  /**
   * Non-null only while this node is leader: it is created on gaining leadership and cleared and
   * unregistered on losing it.
   */
  private final AtomicReference<CatalogMetrics> catalogMetrics;

  /**
   * Null until start(); a non-null value is what makes a second start() fail.
   */
  private final AtomicReference<Scheduler> snapshotScheduler;

  public static final String DEFAULT_TENANT = "default";

  public KRaftMetadataCollector(
      Metrics metrics, boolean fullConfigsEnable,
      int snapshotInitDelaySec, int snapshotIntervalSec,
      int maxBytesInSnapshot, String destTopic,
      boolean multitenantTopicsEnabled, boolean multitenantClusterLinksEnabled,
      int nodeId,
      KafkaConfig kafkaConfig,
      Time time
  ) {
    this.metrics = metrics;
    this.fullConfigsEnable = fullConfigsEnable;
    this.snapshotInitDelaySec = snapshotInitDelaySec;
    this.snapshotIntervalSec = snapshotIntervalSec;
    this.maxBytesInSnapshot = maxBytesInSnapshot;
    this.destTopic = destTopic;
    this.multitenantTopicsEnabled = multitenantTopicsEnabled;
    this.multitenantClusterLinksEnabled = multitenantClusterLinksEnabled;
    this.nodeId = nodeId;
    this.kafkaConfig = kafkaConfig;

    this.latestImage = new AtomicReference<>(null);

    this.isActive = new AtomicBoolean(false);
    this.epoch = new AtomicInteger(-1);

    this.time = time;

    this.catalogMetrics = new AtomicReference<>(null);
    this.snapshotScheduler = new AtomicReference<>(null);

    this.activeCollectorMetricName = metrics.metricName("active-collector",
        "catalog-metrics",
        "Reports 1 if the catalog metadata collector is active, 0 otherwise.");
    // The gauge is registered once here and removed only in stop(), so it reports 0 on followers
    // rather than disappearing.
    registerMetric();

    log = new LogContext("[KRaftTopicMedataCollector id=" + nodeId + "]").logger(getClass());

    log.info("Constructed, snapshot init delay {}s, interval {}s", snapshotInitDelaySec, snapshotIntervalSec);
  }

  private Scheduler registerSnapshotTask(int snapshotInitDelaySec, int snapshotIntervalSec) {
    // One daemon thread, so snapshot runs never overlap and never keep the process alive.
    KafkaScheduler scheduler = new KafkaScheduler(1, true, "catalog-metadata-snapshot-");
    scheduler.startup();
    // Runs emitMetadataSnapshot repeatedly; for example, a 30 s delay and 300 s interval become
    // 30000 ms and 300000 ms.
    scheduler.schedule("MetadataSnapshotEmitter",
        emitMetadataSnapshot(),
        TimeUnit.SECONDS.toMillis(snapshotInitDelaySec),
        TimeUnit.SECONDS.toMillis(snapshotIntervalSec)
    );
    return scheduler;
  }

  @Override
  public String name() {
    return "KRaftMetadataCollector";
  }

  private void deregisterSnapshotTask(Scheduler scheduler) throws InterruptedException {
    if (scheduler == null) {
      return;
    }
    // Shutting down the scheduler stops the periodic snapshot task.
    scheduler.shutdown();
  }

  public void start() {
    // The field is set but never cleared, so start() after stop() also throws.
    if (snapshotScheduler.get() != null) {
      throw new IllegalStateException("Cannot start a topic metadata collector multiple times");
    }
    snapshotScheduler.set(registerSnapshotTask(snapshotInitDelaySec, snapshotIntervalSec));
  }

  public void stop() throws InterruptedException {
    deregisterSnapshotTask(snapshotScheduler.get());
    removeMetric();
  }

  public boolean isActive() {
    return this.isActive.get();
  }

  EventEmitter eventEmitter() {
    return metrics.eventEmitter();
  }

  CatalogMetrics catalogMetrics() {
    return catalogMetrics.get();
  }

  @Override
  public void onControllerChange(LeaderAndEpoch leader) {
    try {
      // The epoch is recorded for every leader, not only this node, so events always use the
      // latest known epoch.
      this.epoch.set(leader.epoch());
      // An empty leader id, meaning no known leader, never matches and falls into the deactivation
      // branch.
      if (leader.leaderId().equals(OptionalInt.of(nodeId))) {
        // Clear possibly existing CatalogMetrics with dead MetadataVersion gauge.
        CatalogMetrics oldCatalogMetrics = this.catalogMetrics.getAndSet(null);
        if (oldCatalogMetrics != null) {
          oldCatalogMetrics.removeCatalogMetrics();
        }

        this.catalogMetrics.set(new CatalogMetrics(metrics, () -> {
          // TODO: replace with getter method of metadata image metadata version
          return 0;
        }));
        isActive.set(true);
        log.info("MetadataCollector is active");
      } else {
        // compareAndSet makes the cleanup and log run only on the true-to-false transition;
        // repeated notices about other leaders do nothing.
        if (isActive.compareAndSet(true, false)) {
          CatalogMetrics oldCatalogMetrics = catalogMetrics.getAndSet(null);
          if (oldCatalogMetrics != null) {
            oldCatalogMetrics.removeCatalogMetrics();
          }
          log.info("MetadataCollector is no longer active");
        }
      }
    } catch (Exception e) {
      // Errors are swallowed so the publisher keeps receiving callbacks; the error sensor only
      // records if metrics exist.
      log.error("Encountered exception when reacting to leadership change", e);
      logEventHandleError();
    }
  }

  @Override
  public void onMetadataUpdate(
      MetadataDelta metadataDelta,
      MetadataImage newMetadataImage,
      LoaderManifest loaderManifest
  ) {
    try {
      // Stored before the active check so snapshots always see the newest image, whatever this
      // node's role.
      this.latestImage.set(newMetadataImage);

      if (isActive.get()) {
        // Topic deletions, topic creations and updates, link deletions, then link creations and
        // updates are emitted in that order for each delta.
        processDeletedTopics(metadataDelta);
        processChangedTopics(metadataDelta, newMetadataImage);
        processClusterLinksDeletion(metadataDelta, newMetadataImage);
        processClusterLinksUpdate(metadataDelta, newMetadataImage);
        log.debug("Completed processing metadata delta update");
      }
    } catch (Exception e) {
      // The last contained offset identifies which metadata batch failed.
      log.error("Encountered exception when processing metadata image updates at offset {}",
          loaderManifest.provenance().lastContainedOffset(), e);
      logEventHandleError();
    }
  }

  /**
   * The returned Runnable is created once and reused by the scheduler; each run rereads isActive
   * and latestImage.
   */
  public Runnable emitMetadataSnapshot() {
    return () -> {
      try {
        // Followers keep ticking but return at once, so snapshots resume automatically when
        // leadership is gained.
        if (!isActive.get()) {
          return;
        }
        MetadataImage curImage = latestImage.get();
        if (curImage == null || curImage.isEmpty()) {
          // no metadata state
          return;
        }
        log.debug("Starting metadata snapshot generation");

        Map<String, Set<Uuid>> topicsByTenant = new HashMap<>();
        Map<String, Set<Uuid>> clusterLinksByTenant = new HashMap<>();
        Set<String> tenants = new HashSet<>();
        // Groups topic ids by tenant into TreeSets, so each tenant's ids are sorted; names with no
        // tenant prefix are left out of the snapshot.
        curImage.topics().topicsByName().forEach((topicName, topicImage) -> {
          String tenant = getTenantPrefix(topicName);
          if (tenant == null || tenant.isEmpty()) {
            return;
          }
          topicsByTenant.computeIfAbsent(tenant, t -> new TreeSet<>()).add(topicImage.id());
          tenants.add(tenant);
        });
        curImage.clusterLinks().linksByName().forEach((linkName, linkImage) -> {
          String tenant = getClusterLinkTenantPrefix(linkName);
          if (tenant == null || tenant.isEmpty()) {
            return;
          }
          clusterLinksByTenant.computeIfAbsent(tenant, t -> new TreeSet<>()).add(linkImage.linkId());
          tenants.add(tenant);
        });
        // A tenant that only has links, or only topics, gets an empty set for the other kind; for
        // example, tenant "a" with two topics and no links becomes sendSnapshot("a", {t1, t2}, {},
        // image).
        tenants.forEach(tenant -> sendSnapshot(tenant, topicsByTenant.getOrDefault(tenant, new TreeSet<>()),
            clusterLinksByTenant.getOrDefault(tenant, new TreeSet<>()), curImage));
      } catch (Exception e) {
        log.error("Encountered exception when emitting snapshot events", e);
        logEventHandleError();
      }
    };
  }

  /**
   * The provider reads entity details from metadataImage for the given id sets; splitting and size
   * limiting are left to buildAndEmitSnapshot.
   */
  private void sendSnapshot(String tenant, Set<Uuid> topics, Set<Uuid> linkIds, MetadataImage metadataImage) {
    KRaftMetadataEventProvider provider =
        new KRaftMetadataEventProvider(this, topics, linkIds, metadataImage);

    MetadataEventUtils.buildAndEmitSnapshot(tenant,
        provider,
        this.maxBytesInSnapshot,
        this.epoch.get(),
        this.destTopic,
        eventEmitter(),
        catalogMetrics.get(),
        log
    );
  }

  private void processDeletedTopics(
      final MetadataDelta metadataDelta
  ) {
    // No topics delta means no topic records in this batch, so there is nothing to delete.
    TopicsDelta topicsDelta = metadataDelta.topicsDelta();
    if (topicsDelta == null) {
      return;
    }

    int deletionEventsEmitted = 0;
    for (Uuid topicId : topicsDelta.deletedTopicIds()) {
      // The name comes from the previous image, because a deleted topic is no longer in the new
      // one.
      String topicName = topicsDelta.image()
          .getTopic(topicId)
          .name();
      String tenant = getTenantPrefix(topicName);
      if (tenant == null || tenant.isEmpty()) {
        log.trace("Skipping deletion event for topic {} - no tenant prefix", topicName);
        continue;
      }

      log.debug("Emitting topic deletion event for topic {} (id: {}) in tenant {}",
          TenantHelpers.extractLogicalName(topicName), topicId, tenant);

      // Each deletion is stamped with the time it is processed, not with the time of the metadata
      // record.
      Timestamp now = Timestamps.fromMillis(this.time.milliseconds());

      MetadataEvent topicMetadataEvent = MetadataEventUtils.topicMetadataEventForDeletion(
          TenantHelpers.extractLogicalName(topicName),
          Optional.of(topicId.toString()),
          now
      );

      MetadataChange topicDeleteChange = MetadataEventUtils.entityDeleteEvent(
          tenant,
          topicMetadataEvent
      );

      Event toEmit =
          MetadataEventUtils.topicMetadataDeltaCloudEvent(topicDeleteChange, epoch.get(), destTopic);
      MetadataEventUtils.emitAndLogError(metrics.eventEmitter(), toEmit, catalogMetrics.get(), log);
      deletionEventsEmitted++;
    }

    if (deletionEventsEmitted > 0) {
      log.info("Emitted {} topic deletion events", deletionEventsEmitted);
    }
  }

  private void processChangedTopics(
      final MetadataDelta metadataDelta,
      final MetadataImage newMetadataImage
  ) {
    // Changed topics are split into creations, emitted at once, and candidates for update, checked
    // against the previous image later.
    TopicsDelta topicsDelta = metadataDelta.topicsDelta();

    Set<Uuid> updatedIds = new HashSet<>();
    int creationEventsEmitted = 0;

    if (topicsDelta != null) {
      for (Uuid topicId : topicsDelta.changedTopics().keySet()) {
        TopicDelta topicDelta = topicsDelta.changedTopics()
            .get(topicId);
        // Mirror state for a created topic is taken from the delta itself.
        MirrorTopic updatedMirrorTopic = topicDelta.latestMirrorTopicState().orElse(null);
        if (topicsDelta.image().getTopic(topicId) == null) {
          // A changed topic that is absent from the previous image has just been created
          TopicImage topicImage = newMetadataImage.topics().getTopic(topicId);
          String tenant = getTenantPrefix(topicImage.name());
          if (tenant == null || tenant.isEmpty()) {
            log.trace("Skipping creation event for topic {} - no tenant prefix", topicImage.name());
            continue;
          }

          log.debug("Emitting topic creation event for topic {} (id: {}) in tenant {}",
              TenantHelpers.extractLogicalName(topicImage.name()), topicId, tenant);

          // isDelta true and isUpdate false make the event carry a create time and no update time.
          MetadataEvent metadataEvent = getMetadataUpdateEventFromTopicImage(
              newMetadataImage,
              topicImage,
              true,
              false,
              updatedMirrorTopic
          );

          MetadataChange change = MetadataEventUtils.entityCreateEvent(
              tenant,
              metadataEvent
          );

          Event toEmit =
              MetadataEventUtils.topicMetadataDeltaCloudEvent(change, epoch.get(), destTopic);
          MetadataEventUtils.emitAndLogError(metrics.eventEmitter(), toEmit, catalogMetrics.get(), log);
          creationEventsEmitted++;
          continue;
        }
        // The set removes duplicates when a topic has both partition and config changes in the
        // same delta.
        updatedIds.add(topicId);
      }
    }

    // Only topic config changes for topics present in the previous image count, since topics new
    // in this delta were already reported as creations; a topic deleted in this delta is absent
    // from the new image and dropped by nonNull.
    if (metadataDelta.configsDelta() != null) {
      // Topic config changes
      metadataDelta
          .configsDelta()
          .changes()
          .keySet()
          .stream()
          .filter(c -> c.type().equals(ConfigResource.Type.TOPIC))
          .filter(c -> metadataDelta.image().topics().getTopic(c.name()) != null)
          .map(c -> newMetadataImage.topics().getTopic(c.name()))
          .filter(Objects::nonNull)
          .forEach(image -> updatedIds.add(image.id()));
    }

    int updateEventsEmitted = 0;
    int updateEventsSkipped = 0;
    // Every candidate is rebuilt from both images and emitted only when the two events differ, so
    // changes that do not alter the event produce nothing.
    for (Uuid topicId : updatedIds) {
      TopicImage topicImage = newMetadataImage.topics().getTopic(topicId);
      String tenant = getTenantPrefix(topicImage.name());
      if (tenant == null || tenant.isEmpty()) {
        log.trace("Skipping update event for topic {} - no tenant prefix", topicImage.name());
        continue;
      }
      // metadataDelta.image() is the image before this delta, which makes it the baseline for
      // comparison.
      TopicImage oldTopicImage = metadataDelta.image().topics().getTopic(topicId);
      MetadataEvent metadataEvent = getMetadataUpdateEventFromTopicImage(
          newMetadataImage,
          topicImage,
          true,
          true,
          topicImage.mirrorTopic().orElse(null)
      );
      // Built with the same flags as the new event, so the comparison reflects image differences
      // rather than the choice of flags.
      MetadataEvent oldMetadataEvent = getMetadataUpdateEventFromTopicImage(
          metadataDelta.image(), oldTopicImage, true, true,
          oldTopicImage.mirrorTopic().orElse(null)
      );

      if (!MetadataEventUtils.eventHasChanged(oldMetadataEvent, metadataEvent)) {
        log.trace("Skipping update event for topic {} - no substantive changes detected", 
            TenantHelpers.extractLogicalName(topicImage.name()));
        updateEventsSkipped++;
        continue;
      }

      log.debug("Emitting topic update event for topic {} (id: {}) in tenant {}",
          TenantHelpers.extractLogicalName(topicImage.name()), topicId, tenant);

      MetadataChange change = MetadataEventUtils.entityUpdateEvent(
          tenant,
          metadataEvent
      );

      Event toEmit =
          MetadataEventUtils.topicMetadataDeltaCloudEvent(change, epoch.get(), destTopic);
      MetadataEventUtils.emitAndLogError(metrics.eventEmitter(), toEmit, catalogMetrics.get(), log);
      updateEventsEmitted++;
    }

    // The skipped clause is added to the format only when non-zero; otherwise the format has two
    // placeholders and the third argument is ignored by the logger.
    if (creationEventsEmitted > 0 || updateEventsEmitted > 0) {
      log.info("Emitted {} topic creation events and {} topic update events" +
              (updateEventsSkipped > 0 ? " (skipped {} unchanged)" : ""),
          creationEventsEmitted, updateEventsEmitted, updateEventsSkipped);
    }
  }

  private void processClusterLinksDeletion(
      final MetadataDelta metadataDelta,
      final MetadataImage newMetadataImage
  ) {
    ClusterLinksDelta clusterLinksDelta = metadataDelta.clusterLinksDelta();
    if (clusterLinksDelta == null) {
      return;
    }

    // Deleted links are gone from the new image, so their names are looked up in the previous
    // image.
    Set<Uuid> deletedClusterLinks = clusterLinksDelta.deletedClusterLinks();

    Map<Uuid, ClusterLink> clusterLinksById = metadataDelta.image().clusterLinks().linksById();

    for (Uuid clusterLinkId : deletedClusterLinks) {
      ClusterLink clusterLink = clusterLinksById.get(clusterLinkId);
      String clusterLinkName = clusterLink.linkName();
      String tenant = getClusterLinkTenantPrefix(clusterLinkName);
      if (tenant == null || tenant.isEmpty()) {
        continue;
      }
      // A timestamp is taken per deleted link, at processing time.
      Timestamp now = Timestamps.fromMillis(this.time.milliseconds());

      // Handle cluster link deletion
      MetadataEvent clusterLinkMetadataDeletionEvent =
          MetadataEventUtils.clusterLinkMetadataEventForDeletion(
              TenantHelpers.extractLogicalName(clusterLinkName),
              Optional.of(clusterLinkId.toString()),
              now
          );

      MetadataChange change =
          MetadataEventUtils.entityDeleteEvent(tenant, clusterLinkMetadataDeletionEvent);

      Event toEmit = MetadataEventUtils.clusterLinkMetadataDeltaCloudEvent(
          change,
          epoch.get(),
          destTopic
      );
      MetadataEventUtils.emitAndLogError(
          metrics.eventEmitter(),
          toEmit,
          catalogMetrics.get(),
          log
      );

      // Handle cluster link deletion impacting mirror topics.
      Map<Uuid, TopicImage> topicImages =
          metadataDelta.image()
              .topics()
              .topicsByLinkId(clusterLinkId);

      for (TopicImage topicImage : topicImages.values()) {
        String topicTenant = getTenantPrefix(topicImage.name());
        if (topicTenant == null || topicTenant.isEmpty()) {
          continue;
        }

        // Re-emit the former mirror topic as an update without mirror information.
        MetadataEvent metadataEvent =
            getMetadataUpdateEventFromTopicImage(newMetadataImage, topicImage, true, true, null);

        MetadataChange resetMirrorTopicMetadataEvent =
            MetadataEventUtils.entityUpdateEvent(topicTenant, metadataEvent);
        Event toEmitMirrorTopicReset = MetadataEventUtils.topicMetadataDeltaCloudEvent(
            resetMirrorTopicMetadataEvent,
            epoch.get(),
            destTopic
        );
        MetadataEventUtils.emitAndLogError(
            metrics.eventEmitter(),
            toEmitMirrorTopicReset,
            catalogMetrics.get(),
            log
        );
      }
    }
  }

  private void processClusterLinksUpdate(
      final MetadataDelta metadataDelta,
      final MetadataImage newMetadataImage
  ) {
    ClusterLinksDelta clusterLinksDelta = metadataDelta.clusterLinksDelta();
    ConfigurationsDelta configurationsDelta = metadataDelta.configsDelta();

    // Links are affected only by link records or config records, so a delta with neither is
    // skipped.
    if (clusterLinksDelta == null && configurationsDelta == null) {
      return;
    }

    // Added and updated links are read from the new image.
    Map<Uuid, ClusterLink> clusterLinksById = newMetadataImage.clusterLinks().linksById();

    if (clusterLinksDelta != null) {
      // isUpdate false gives these events a create time.
      for (Uuid addedClusterLinkId : clusterLinksDelta.addedClusterLinks()) {
        ClusterLink clusterLink = clusterLinksById.get(addedClusterLinkId);
        String clusterLinkName = clusterLink.linkName();
        String tenant = getClusterLinkTenantPrefix(clusterLinkName);
        if (tenant == null || tenant.isEmpty()) {
          continue;
        }

        MetadataEvent clusterLinkMetadataCreationEvent =
            getMetadataUpdateEventFromClusterLinkImage(newMetadataImage, clusterLink, true, false);

        MetadataChange change =
            MetadataEventUtils.entityCreateEvent(tenant, clusterLinkMetadataCreationEvent);
        Event toEmit =
            MetadataEventUtils.clusterLinkMetadataDeltaCloudEvent(change, epoch.get(), destTopic);

        MetadataEventUtils.emitAndLogError(
            metrics.eventEmitter(), toEmit, catalogMetrics.get(), log);
      }
    }

    // Emit updates for cluster links whose configs changed in this delta.
    if (configurationsDelta != null && metadataDelta.image().clusterLinks() != null) {
      Set<ConfigResource> configResources = configurationsDelta.changes().keySet();

      for (Uuid linkId : clusterLinksById.keySet()) {
        if (configResources
            .contains(new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.toString()))) {
          ClusterLink clusterLink = clusterLinksById.get(linkId);
          String clusterLinkName = clusterLink.linkName();
          String tenant = getClusterLinkTenantPrefix(clusterLinkName);
          if (tenant == null || tenant.isEmpty()) {
            continue;
          }

          MetadataEvent clusterLinkMetadataUpdateEvent =
              getMetadataUpdateEventFromClusterLinkImage(newMetadataImage, clusterLink, true, true);

          MetadataChange change =
              MetadataEventUtils.entityUpdateEvent(tenant, clusterLinkMetadataUpdateEvent);

          Event toEmit = MetadataEventUtils.clusterLinkMetadataDeltaCloudEvent(
              change,
              epoch.get(),
              destTopic
          );

          MetadataEventUtils.emitAndLogError(
              metrics.eventEmitter(), toEmit, catalogMetrics.get(), log);
        }
      }
    }
  }

  /**
   * Broker-level log defaults are merged with the topic's own overrides, so the event reflects
   * effective values.
   */
  private LogConfig extractLogConfigFromImage(MetadataImage metadataImage, String topicName) {
    Properties topicOverrides =
        metadataImage
            .configs()
            .configProperties(new ConfigResource(ConfigResource.Type.TOPIC, topicName));
    return LogConfig.fromProps(kafkaConfig.extractLogConfigMap(), topicOverrides);
  }

  public MetadataEvent getMetadataUpdateEventFromTopicImage(
      MetadataImage metadataImage,
      TopicImage topicImage,
      boolean isDelta, boolean isUpdate,
      @Nullable MirrorTopic mirrorInfo
  ) {
    LogConfig topicProperties = extractLogConfigFromImage(metadataImage, topicImage.name());

    MirrorTopicMetadata mirrorTopicMetadata = null;
    if (mirrorInfo != null) {
      String linkName = mirrorInfo.linkName();
      // An empty remote cluster id is used when the named link is not in this image.
      String remoteClusterId = metadataImage
          .clusterLinks()
          .clusterLink(linkName)
          .map(ClusterLink::remoteClusterId)
          .orElse("");

      mirrorTopicMetadata = MetadataEventUtils.mirrorTopicMetadata(
          mirrorInfo.linkId(),
          linkName,
          mirrorInfo.sourceTopicId(),
          mirrorInfo.sourceTopicName(),
          mirrorInfo.mirrorState().name(),
          remoteClusterId,
          Timestamps.fromMillis(mirrorInfo.timeMs())
      );
    }
    Timestamp now = Timestamps.fromMillis(time.milliseconds());
    // With isDelta true, isUpdate picks which timestamp is set: false gives a create time, true
    // gives an update time; with isDelta false both stay null.
    Timestamp createTime = isDelta && !isUpdate ? now : null;
    Timestamp updateTime = isDelta && isUpdate ? now : null;
    // Virtual topics report one partition and replication factor 0.
    int partitionCount = 1;
    int replicationFactor = 0;
    if (topicImage.topicType() != TopicType.VIRTUAL.id()) {
      // Replication factor is the size of the first partition's target replica list; for six
      // partitions of three replicas this gives 6 and 3, and a topic with no partitions makes
      // next() throw NoSuchElementException.
      partitionCount = topicImage.partitions().size();
      replicationFactor =
          PartitionReassignmentReplicas.targetReplicas(topicImage.partitions().values().iterator().next()).size();
    }
    return MetadataEventUtils.topicMetadataEventFromLogConfig(
        topicProperties,
        TenantHelpers.extractLogicalName(topicImage.name()),
        topicImage.id(),
        partitionCount,
        replicationFactor,
        mirrorTopicMetadata,
        fullConfigsEnable,
        updateTime,
        createTime
    );
  }

  public MetadataEvent getMetadataUpdateEventFromClusterLinkImage(
      MetadataImage metadataImage,
      ClusterLink clusterLinkImage,
      boolean isDelta, boolean isUpdate
  ) {
    ConfigurationsImage newConfigurationsImage = metadataImage.configs();
    Timestamp now = Timestamps.fromMillis(time.milliseconds());
    Timestamp createTime = isDelta && !isUpdate ? now : null;
    Timestamp updateTime = isDelta && isUpdate ? now : null;

    String clusterLinkName = clusterLinkImage.linkName();
    Uuid clusterLinkId = clusterLinkImage.linkId();

    String remoteClusterId = clusterLinkImage.remoteClusterId();
    // The link's tenant prefix serves as the local cluster id, which is "default" when link
    // multitenancy is off.
    String localClusterId = getClusterLinkTenantPrefix(clusterLinkName);

    // Connection mode stored in metadata, or the default for the link mode.
    ClusterLinkConfig.LinkMode linkMode = clusterLinkImage.linkMode();
    // The connection mode comes from the link's configs in this image, falling back to a default
    // chosen by linkMode.
    ConnectionMode connectionMode = MetadataEventUtils.getOrDefaultClusterLinkConnectionMode(
        newConfigurationsImage,
        linkMode,
        clusterLinkId.toString(),
        log
    );

    Map<String, String> configsMap = Collections.emptyMap();
    // Link configs are sent only in single-tenant mode, and only the keys passing the allowlist
    // filter; in multitenant mode the map stays empty.
    if (!multitenantClusterLinksEnabled) {
      Properties linkProps = newConfigurationsImage.configProperties(
          new ConfigResource(ConfigResource.Type.CLUSTER_LINK, clusterLinkId.toString())
      );
      configsMap = UsmClusterLinkConfigAllowlist.filter(linkProps);
    }

    return MetadataEventUtils.clusterLinkMetadataEvent(
        TenantHelpers.extractLogicalName(clusterLinkName),
        clusterLinkId,
        linkMode,
        connectionMode,
        remoteClusterId,
        localClusterId,
        configsMap,
        createTime,
        updateTime
    );
  }

  /**
   * The gauge reads isActive at each sample, giving 1.0 on the leader and 0.0 elsewhere.
   */
  private void registerMetric() {
    metrics.addMetric(
        activeCollectorMetricName,
        (Measurable) (config, now) -> isActive() ? 1.0 : 0.0
    );
  }

  private void removeMetric() {
    metrics.removeMetric(activeCollectorMetricName);
  }

  /**
   * While inactive there is no CatalogMetrics, so the error is only logged and not counted.
   */
  private void logEventHandleError() {
    if (this.catalogMetrics.get() != null) {
      this.catalogMetrics.get().collectorEventHandleErrorSensor.record();
    }
  }

  String getTenantPrefix(String topicName) {
    return resolveTenantPrefix(topicName, multitenantTopicsEnabled);
  }

  String getClusterLinkTenantPrefix(String clusterLinkName) {
    return resolveTenantPrefix(clusterLinkName, multitenantClusterLinksEnabled);
  }

  /**
   * With multitenancy off every name maps to "default", so nothing is skipped; when on, callers
   * treat a null or empty prefix as no tenant and skip that entity.
   */
  private String resolveTenantPrefix(String name, boolean multitenantEnabled) {
    if (multitenantEnabled) {
      return TenantHelpers.extractTenantPrefix(name, false);
    } else {
      return DEFAULT_TENANT;
    }
  }
}

// vim: et tw=120
