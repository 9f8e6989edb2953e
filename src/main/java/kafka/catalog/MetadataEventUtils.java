/*
 * Builds protobuf catalog records for topics and cluster links, wraps them in MetadataChange
 * messages, and sends them as cloud events through an EventEmitter. A topic record is filled from
 * a LogConfig by matching each catalog config key to a TopicMetadata field through protobuf
 * reflection. Cluster-link and deletion records are set field by field. A MetadataEvent goes into
 * a MetadataChange tagged SNAPSHOT, CREATE, UPDATE or DELETE; metadataCloudEvent then adds the
 * envelope, and emitAndLogError sends it and records the outcome in metrics. buildAndEmitSnapshot
 * splits a whole snapshot into size-bounded pages that share one snapshot id, and eventHasChanged
 * with topicLogConfigDiff decides whether a new record differs from the old one.
 */
package kafka.catalog;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Timestamp;

import io.confluent.link.api.ClusterLinkConfig;
import io.confluent.protobuf.events.catalog.v1.ClusterLinkMetadata;
import io.confluent.protobuf.events.catalog.v1.LinkConfig;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.MirrorTopicMetadata;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;
import io.confluent.telemetry.api.events.Event;
import io.confluent.telemetry.api.events.EventEmitter;
import io.confluent.telemetry.api.events.NoOpEventEmitter;

import java.time.Clock;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import kafka.common.TenantHelpers;
import kafka.server.link.ConnectionMode;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.apache.kafka.image.ConfigurationsImage;
import org.apache.kafka.storage.internals.log.LogConfig;
import org.slf4j.Logger;

public class MetadataEventUtils {

  /**
   * emitAndLogError compares an event's type only against METADATA_SNAPSHOT. Both delta constants
   * hold the same value, so topic and cluster-link deltas are counted by the same delta sensor.
   */
  public static final String METADATA_SNAPSHOT = "SNAPSHOT";
  public static final String TOPIC_DELTA = "DELTA";
  public static final String CLUSTER_LINK_DELTA = "DELTA";

  /**
   * The string of each constant becomes the cloud event's subject in metadataCloudEvent: TOPIC for
   * topic deltas, CLUSTER_LINK for link deltas, and TOPIC_AND_CLUSTER_LINK for snapshot pages,
   * which can mix both kinds.
   */
  private enum EntityType {
    TOPIC("topic"),
    CLUSTER_LINK("clusterLink"),
    TOPIC_AND_CLUSTER_LINK("topicAndClusterLink");

    private final String entityType;

    private EntityType(String entityType) {
      this.entityType = entityType;
    }
  }

  /**
   * Create a TopicMetadata proto from {@link LogConfig}.
   *
   * @param logConfig      {@link LogConfig} for the topic
   * @param topicName      name of the topic
   * @param topicId        unique ID of topic generated when topic is created
   * @param partitionCount number of partitions
   * @param replicaCount   replication factor of the topic
   * @param mirrorTopicMetadata metadata for mirror topic
   * @param sendFullConfigs whether to send full configs
   * @return Built {@link MetadataEvent}.
   */
  public static MetadataEvent topicMetadataEventFromLogConfig(
      LogConfig logConfig,
      String topicName,
      Uuid topicId,
      int partitionCount,
      int replicaCount,
      @Nullable MirrorTopicMetadata mirrorTopicMetadata,
      boolean sendFullConfigs,
      @Nullable Timestamp updateTime,
      @Nullable Timestamp createTime
  ) {
    TopicMetadata.Builder topicMetadataBuilder = TopicMetadata.newBuilder();
    topicMetadataBuilder.setTopicId(topicId.toString()).setTopicName(topicName)
        .setReplicationFactor(replicaCount).setPartitionsCount(partitionCount);
    // The base catalog configs are always copied. Each key must map to an existing TopicMetadata
    // field, or setField throws IllegalArgumentException and no event is built.
    for (String configKey : CatalogTopicConfigUtils.CATALOG_TOPIC_CONFIGS) {
      setField(topicMetadataBuilder, logConfig, configKey);
    }
    // The additional configs are added only on request, so a record built with sendFullConfigs
    // false leaves those fields at their protobuf defaults.
    if (sendFullConfigs) {
      for (String configKey : CatalogTopicConfigUtils.ADDITIONAL_CATALOG_TOPIC_CONFIGS) {
        setField(topicMetadataBuilder, logConfig, configKey);
      }
    }
    if (createTime != null) {
      topicMetadataBuilder.setCreateTime(createTime);
    }
    if (updateTime != null) {
      topicMetadataBuilder.setUpdateTime(updateTime);
    }
    if (mirrorTopicMetadata != null) {
      topicMetadataBuilder.setMirrorTopicMetadata(mirrorTopicMetadata);
    }
    MetadataEvent.Builder metadataEvent = MetadataEvent
        .newBuilder()
        .setTopicMetadata(topicMetadataBuilder.build());
    return metadataEvent.build();
  }

  /**
   * Using protobuf reflection, set the appropriate field in {@link TopicMetadata.Builder} with
   * a {@link LogConfig}.
   *
   * @param builder   The {@link TopicMetadata.Builder} to set value with
   * @param logConfig The {@link LogConfig} to extract value from
   * @param configKey The topic config key to extract value from
   */
  public static void setField(TopicMetadata.Builder builder, LogConfig logConfig,
      String configKey) {
    // The field is found by the name derived from the config key, so renaming a proto field or
    // changing configNameToField breaks the lookup for that key.
    Descriptors.FieldDescriptor fieldDescriptor = TopicMetadata.getDescriptor()
        .findFieldByName(CatalogTopicConfigUtils.configNameToField(configKey));
    if (fieldDescriptor == null) {
      // Throw an informative error so that a missing field is easy to debug.
      throw new IllegalArgumentException(
          String.format("Cannot find matching field for config '%s'", configKey));
    }
    Object fieldValue = null;
    // The field's wire type decides which typed LogConfig getter is used. The value must match the
    // type protobuf expects, or setField rejects it.
    switch (fieldDescriptor.getType()) {
      case DOUBLE:
        fieldValue = logConfig.getDouble(configKey);
        break;
      case INT64:
      case SINT64:
        fieldValue = logConfig.getLong(configKey);
        break;
      case INT32:
      case SINT32:
        fieldValue = logConfig.getInt(configKey);
        break;
      case BOOL:
        fieldValue = logConfig.getBoolean(configKey);
        break;
      case STRING:
        if (fieldDescriptor.isRepeated()) {
          fieldValue = logConfig.getList(configKey);
        } else {
          fieldValue = logConfig.getString(configKey);
        }
        break;
      // Two enum-backed keys are handled here. compression.type is read as a string, and
      // cleanup.policy is worked out from the config's compact and delete flags rather than from
      // its raw value.
      case ENUM:
        if ("compression.type".equals(configKey)) {
          // The value is upper-cased with the root locale so that matching the enum constant does
          // not depend on the JVM's default locale. Enum.valueOf throws IllegalArgumentException
          // for a value that has no matching constant.
          String compressionType = logConfig.getString(configKey).toUpperCase(Locale.ROOT);
          fieldValue = TopicMetadata.CompressionType.valueOf(compressionType)
              .getValueDescriptor();
        } else if ("cleanup.policy".equals(configKey)) {
          fieldValue = cleanupPolicyFromLogConfig(logConfig).getValueDescriptor();
        }
        break;
      default:
        // This is to catch the case where we introduced a new topic config but we do not support
        // handling it here.
        throw new IllegalArgumentException(
            String.format("Found unknown descriptor type '%s' for config '%s'",
                fieldDescriptor.getType(), configKey));
    }

    // Repeated fields can only be STRING here, so the value is the List read through getList. Its
    // elements are appended one at a time, and setField is used for every other field.
    if (fieldDescriptor.isRepeated()) {
      @SuppressWarnings("unchecked")
      List<String> list = (List<String>) fieldValue;
      for (String elem : list) {
        builder.addRepeatedField(fieldDescriptor, elem);
      }
    } else {
      builder.setField(fieldDescriptor, fieldValue);
    }
  }

  public static MirrorTopicMetadata mirrorTopicMetadata(
      Uuid linkId,
      String linkName,
      Uuid sourceTopicId,
      String sourceTopicName,
      String mirrorTopicState,
      String remoteClusterId,
      @Nullable Timestamp stateUpdateTime) {
    MirrorTopicMetadata.Builder mirrorTopicMetadataBuilder =
        MirrorTopicMetadata.newBuilder();
    // extractLogicalName can return null, and then the name is used as given. The same fallback
    // applies to the source topic name below.
    String link = Optional.ofNullable(TenantHelpers.extractLogicalName(linkName))
        .orElse(linkName);
    String sourceTopic = Optional.ofNullable(TenantHelpers.extractLogicalName(sourceTopicName))
        .orElse(sourceTopicName);
    mirrorTopicMetadataBuilder
        .setLinkId(linkId.toString())
        .setLinkName(link)
        .setSourceTopicId(sourceTopicId.toString())
        .setSourceTopicName(sourceTopic)
        .setMirrorTopicState(mirrorTopicState)
        .setRemoteClusterId(remoteClusterId);
    // The state update time is optional and stays unset when null, so readers see the protobuf
    // default Timestamp.
    if (stateUpdateTime != null) {
      mirrorTopicMetadataBuilder.setUpdateTime(stateUpdateTime);
    }
    return mirrorTopicMetadataBuilder.build();
  }

  /**
   * Both flags set wins over either one alone. For example, compact=true and delete=true gives
   * COMPACT_DELETE, and neither flag gives UNSPECIFIED.
   */
  public static TopicMetadata.CleanupPolicy cleanupPolicyFromLogConfig(LogConfig logConfig) {
    if (logConfig.compact && logConfig.delete) {
      return TopicMetadata.CleanupPolicy.COMPACT_DELETE;
    } else if (logConfig.compact) {
      return TopicMetadata.CleanupPolicy.COMPACT;
    } else if (logConfig.delete) {
      return TopicMetadata.CleanupPolicy.DELETE;
    } else {
      return TopicMetadata.CleanupPolicy.UNSPECIFIED;
    }
  }

  /**
   * A deletion record carries only the topic name, the update time and, when known, the topic id.
   * Partitions, replication factor and configs keep their protobuf defaults.
   */
  public static MetadataEvent topicMetadataEventForDeletion(String topic,
      Optional<String> topicId, Timestamp updateTime) {
    TopicMetadata.Builder topicMetadataBuilder =
        TopicMetadata.newBuilder().setTopicName(topic).setUpdateTime(updateTime);
    topicId.ifPresent(topicMetadataBuilder::setTopicId);
    MetadataEvent.Builder metadataEvent = MetadataEvent
        .newBuilder()
        .setTopicMetadata(topicMetadataBuilder.build());

    return metadataEvent.build();
  }

  public static MetadataEvent clusterLinkMetadataEvent(
      String clusterLinkName,
      Uuid clusterLinkId,
      ClusterLinkConfig.LinkMode linkMode,
      ConnectionMode connectionMode,
      String remoteClusterId,
      String localClusterId,
      Map<String, String> configsMap,
      @Nullable Timestamp createTime,
      @Nullable Timestamp updateTime) {
    ClusterLinkMetadata.Builder clusterLinkMetadataBuilder = ClusterLinkMetadata.newBuilder();

    clusterLinkMetadataBuilder.setClusterLinkName(clusterLinkName)
        .setClusterLinkId(clusterLinkId.toString())
        .setLinkMode(linkMode.toString())
        .setConnectionMode(connectionMode.toString())
        .setRemoteClusterId(remoteClusterId)
        .setLocalClusterId(localClusterId);

    // A null or empty map leaves the config submessage unset rather than set to an empty one.
    if (configsMap != null && !configsMap.isEmpty()) {
      clusterLinkMetadataBuilder.setConfig(
          LinkConfig.newBuilder().putAllConfigs(configsMap).build());
    }

    if (createTime != null) {
      clusterLinkMetadataBuilder.setCreateTime(createTime);
    }

    if (updateTime != null) {
      clusterLinkMetadataBuilder.setUpdateTime(updateTime);
    }

    MetadataEvent.Builder builder = MetadataEvent.newBuilder()
        .setClusterLinkMetadata(clusterLinkMetadataBuilder.build());

    return builder.build();
  }

  /**
   * The cluster-link counterpart of topicMetadataEventForDeletion: only the name, the update time
   * and the optional id are set.
   */
  public static MetadataEvent clusterLinkMetadataEventForDeletion(
      String clusterLinkName,
      Optional<String> clusterLinkId,
      Timestamp updateTime) {
    ClusterLinkMetadata.Builder clusterLinkMetadataBuilder = ClusterLinkMetadata.newBuilder()
        .setClusterLinkName(clusterLinkName)
        .setUpdateTime(updateTime);
    clusterLinkId.ifPresent(clusterLinkMetadataBuilder::setClusterLinkId);
    MetadataEvent.Builder metadataEvent =
        MetadataEvent.newBuilder().setClusterLinkMetadata(clusterLinkMetadataBuilder.build());
    return metadataEvent.build();
  }

  /**
   * The logical cluster id set as source is reused later as the partition key and inside the
   * source URL. The snapshot, create, update and delete builders differ only in the OpType they
   * set.
   */
  public static MetadataChange snapshotEvent(String logicalClusterId,
      List<MetadataEvent> metadataEvents) {
    MetadataChange.Builder metadataChangeBuilder = MetadataChange.newBuilder();
    metadataChangeBuilder
        .setSource(logicalClusterId)
        .setOp(OpType.SNAPSHOT)
        .addAllEvents(metadataEvents);
    return metadataChangeBuilder.build();
  }

  public static MetadataChange entityCreateEvent(String logicalClusterId,
      MetadataEvent metadataEvent) {
    MetadataChange.Builder metadataChangeBuilder = MetadataChange.newBuilder();
    metadataChangeBuilder
        .setSource(logicalClusterId)
        .setOp(OpType.CREATE)
        .addEvents(metadataEvent);
    return metadataChangeBuilder.build();
  }

  public static MetadataChange entityUpdateEvent(String logicalClusterId,
      MetadataEvent metadataEvent) {
    MetadataChange.Builder metadataChangeBuilder = MetadataChange.newBuilder();
    metadataChangeBuilder
        .setSource(logicalClusterId)
        .setOp(OpType.UPDATE)
        .addEvents(metadataEvent);
    return metadataChangeBuilder.build();
  }

  public static MetadataChange entityDeleteEvent(String logicalClusterId,
      MetadataEvent metadataEvent) {
    MetadataChange.Builder metadataChangeBuilder = MetadataChange.newBuilder();
    metadataChangeBuilder
        .setSource(logicalClusterId)
        .setOp(OpType.DELETE)
        .addEvents(metadataEvent);
    return metadataChangeBuilder.build();
  }

  /**
   * page decides between the two kinds of event. A negative page marks a delta and leaves out the
   * paging extensions, so changeId is never read and may be null. Page 0 or more adds page,
   * lastpage and snapshotid.
   */
  public static Event metadataCloudEvent(
      MetadataChange metadataChange,
      String sourceUrl,
      String type,
      int epoch,
      @Nullable String route,
      int page,
      boolean isLastPage,
      Uuid changeId,
      EntityType entityType) {
    // A new random id and the current UTC time are set on every call, so two events built from the
    // same MetadataChange still differ. The payload is the MetadataChange encoded as protobuf
    // bytes.
    Event event = new Event()
        .setId(UUID.randomUUID().toString())
        .setSource(sourceUrl)
        .setSubject(entityType.entityType)
        .setType(type)
        .setTime(OffsetDateTime.now(Clock.systemUTC()))
        .setData("application/protobuf", metadataChange.toByteArray())
        .setExtension(Extensions.epoch.name(), String.valueOf(epoch))
        .setExtension(Extensions.partitionkey.name(), metadataChange.getSource());
    // A null route leaves the route extension out entirely rather than writing an empty value.
    if (route != null) {
      event.setExtension(Extensions.route.name(), route);
    }
    if (page >= 0) {
      event.setExtension(Extensions.page.name(), String.valueOf(page))
          .setExtension(Extensions.lastpage.name(), String.valueOf(isLastPage))
          .setExtension(Extensions.snapshotid.name(), changeId.toString());
    }
    return event;
  }

  public static Event topicMetadataDeltaCloudEvent(
      MetadataChange metadataChange,
      int epoch,
      String route) {
    // The change must hold at least one event, and the first one must carry topic metadata. A
    // protobuf list getter throws when the list is empty, and a missing submessage yields an empty
    // topic name in the source URL.
    String topic = metadataChange.getEvents(0).getTopicMetadata().getTopicName();
    return metadataCloudEvent(
        metadataChange,
        topicDeltaSourceUrl(metadataChange.getSource(), topic),
        TOPIC_DELTA,
        epoch,
        route,
        -1,
        false,
        null,
        EntityType.TOPIC);
  }

  public static Event clusterLinkMetadataDeltaCloudEvent(
      MetadataChange metadataChange,
      int epoch,
      String route) {
    // Same precondition as the topic delta: the first event must carry cluster-link metadata, or
    // the link name in the URL is empty.
    String clusterLink = metadataChange.getEvents(0).getClusterLinkMetadata().getClusterLinkName();
    return metadataCloudEvent(
        metadataChange,
        clusterLinkDeltaSourceUrl(metadataChange.getSource(), clusterLink),
        CLUSTER_LINK_DELTA,
        epoch,
        route,
        -1,
        false,
        null,
        EntityType.CLUSTER_LINK);
  }

  public static Event metadataSnapshotCloudEvent(
      MetadataChange metadataChange,
      int epoch,
      String route,
      int page,
      boolean isLastPage,
      Uuid snapshotId) {
    // Every page of one snapshot gets the same snapshotId and TOPIC_AND_CLUSTER_LINK subject, and
    // only the page number and last-page flag vary.
    return metadataCloudEvent(
        metadataChange,
        snapshotSourceUrl(metadataChange.getSource()),
        METADATA_SNAPSHOT,
        epoch,
        route,
        page,
        isLastPage,
        snapshotId,
        EntityType.TOPIC_AND_CLUSTER_LINK);
  }

  /**
   * The logical cluster id, and in the delta URLs the entity name, are put into the format string
   * as they are, with no escaping.
   */
  public static String snapshotSourceUrl(String logicalClusterId) {
    return String.format("crn://confluent.cloud/kafka=%s/topics-and-cluster-links",
        logicalClusterId);
  }

  public static String topicDeltaSourceUrl(String logicalClusterId, String topicName) {
    return String.format("crn://confluent.cloud/kafka=%s/topic=%s",
        logicalClusterId, topicName);
  }

  public static String clusterLinkDeltaSourceUrl(String logicalClusterId, String clusterLinkName) {
    return String.format("crn://confluent.cloud/kafka=%s/cluster-link=%s",
        logicalClusterId, clusterLinkName);
  }


  /**
   * This sends the event to EventEmitter. A failed emit is logged and recorded in the metrics;
   * a successful one is counted as a snapshot or delta emit.
   *
   * @param eventEmitter The {@link EventEmitter} to emit the event.
   * @param toEmit       The {@link Event} to emit.
   */
  public static void emitAndLogError(
      EventEmitter eventEmitter,
      Event toEmit,
      CatalogMetrics metrics,
      Logger logger) {
    // We want to throw exception if the eventEmitter is not configured.
    if (eventEmitter instanceof NoOpEventEmitter) {
      throw new IllegalStateException("No EventEmitter configured.");
    }

    // The method returns as soon as the emit is started. The outcome is handled later on another
    // thread, so callers get no result and cannot tell whether this emit succeeded.
    eventEmitter.emit(toEmit)
        .thenApplyAsync(emitted -> {
          if (!emitted) {
            logger.error("Failed to emit event {}", toEmit);
            if (metrics != null) {
              metrics.collectorEventHandleErrorSensor.record();
            }
          } else {
            // A successful emit is counted as a snapshot or a delta by the event's type string
            // alone.
            if (toEmit.type().equals(MetadataEventUtils.METADATA_SNAPSHOT)) {
              if (metrics != null) {
                metrics.snapshotEventEmitSensor.record();
              }
            } else {
              if (metrics != null) {
                metrics.deltaEventEmitSensor.record();
              }
            }
          }
          // exceptionally below catches both a failed emit future and an exception thrown in this
          // callback, and records each in the error sensor.
          return null;
        })
        .exceptionally(e -> {
          // We do not expect this to happen as EventEmitter should not throw.
          logger.error("Failed to emit event {}. "
              + "This should never happen because the emitter would not throw an exception",
              toEmit, e);
          if (metrics != null) {
            metrics.collectorEventHandleErrorSensor.record();
          }
          return null;
        });
  }

  public static void buildAndEmitSnapshot(
      String lkcId,
      MetadataEventProvider metadataEventProvider,
      int snapshotSizeLimitBytes,
      int epoch,
      String route,
      EventEmitter eventEmitter,
      CatalogMetrics metrics,
      Logger logger
  ) {
    // Each snapshot gets one random id shared by all of its pages. The page number starts at 0 and
    // rises by one for each page sent.
    int currentBytes = 0;
    Uuid snapshotId = Uuid.randomUuid();
    int page = 0;
    List<MetadataEvent> metadataEvents = new ArrayList<>();
    for (Object topic : metadataEventProvider.topicIterable()) {
      MetadataEvent topicMetadataEvent = metadataEventProvider.getTopicMetadata(topic);
      // This is the event's encoded size as an element of MetadataChange's events field, counting
      // the tag and the length prefix. The source, op and cloud-event envelope are not counted, so
      // a sent page is somewhat larger.
      int msgLength = CodedOutputStream.computeMessageSize(
          MetadataChange.EVENTS_FIELD_NUMBER, topicMetadataEvent);

      // Send current snapshot data, if emitting this next message will cause snapshot to be more
      // than snapshotSizeLimitBytes.
      if (currentBytes + msgLength >= snapshotSizeLimitBytes && !metadataEvents.isEmpty()) {
        // The current page is sent first, not the incoming event. The non-empty check means an
        // event larger than the limit on its own still goes out as a single-event page. Example
        // with a limit of 100: sizes 40 and 40 give 80, and the next event of 30 gives 110, which
        // is at least 100, so page 0 goes out with two events and the 30 starts page 1.
        MetadataChange currentSnapshotData = snapshotEvent(lkcId, metadataEvents);
        Event toEmit = metadataSnapshotCloudEvent(
            currentSnapshotData, epoch, route, page, false, snapshotId);
        emitAndLogError(eventEmitter, toEmit, metrics, logger);
        page += 1;
        metadataEvents = new ArrayList<>();
        currentBytes = 0;
      }

      // The event is added only after any flush, so currentBytes always covers exactly the events
      // in metadataEvents.
      metadataEvents.add(topicMetadataEvent);
      currentBytes += msgLength;
    }

    // Cluster links continue the same page and byte count as the topics, so one page can hold the
    // last topics and the first links.
    for (Object id : metadataEventProvider.clusterLinkIterable()) {
      MetadataEvent clusterLinkMetadataEvent = metadataEventProvider.getClusterLinkMetadata(id);
      int msgLength = CodedOutputStream.computeMessageSize(
          MetadataChange.EVENTS_FIELD_NUMBER, clusterLinkMetadataEvent);

      // Send current snapshot data, if emitting this next message will cause snapshot to be more
      // than snapshotSizeLimitBytes.
      if (currentBytes + msgLength >= snapshotSizeLimitBytes && !metadataEvents.isEmpty()) {
        MetadataChange currentSnapshotData = snapshotEvent(lkcId, metadataEvents);
        Event toEmit = metadataSnapshotCloudEvent(
            currentSnapshotData, epoch, route, page, false, snapshotId);
        emitAndLogError(eventEmitter, toEmit, metrics, logger);
        page += 1;
        metadataEvents = new ArrayList<>();
        currentBytes = 0;
      }

      metadataEvents.add(clusterLinkMetadataEvent);
      currentBytes += msgLength;
    }

    // Only this final page is marked as the last one. If the provider yields no topics and no
    // links, nothing is emitted at all, not even an empty last page.
    if (!metadataEvents.isEmpty()) {
      MetadataChange currentSnapshotData = snapshotEvent(lkcId, metadataEvents);
      Event toEmit = metadataSnapshotCloudEvent(
          currentSnapshotData, epoch, route, page, true, snapshotId);
      emitAndLogError(eventEmitter, toEmit, metrics, logger);
    }
  }

  /**
   * Only the fields listed in FULL_CATALOG_TOPIC_CONFIGS are compared. Name, id, counts and mirror
   * metadata are left out. getField returns the default for unset fields, so unset and explicitly
   * default values count as equal.
   */
  public static Set<String> topicLogConfigDiff(
      TopicMetadata oldTopicMetadata, TopicMetadata newTopicMetadata) {
    Set<String> result = new HashSet<>();
    Descriptors.Descriptor topicMetadataDescriptor = TopicMetadata.getDescriptor();
    for (String configKey : CatalogTopicConfigUtils.FULL_CATALOG_TOPIC_CONFIGS) {
      Descriptors.FieldDescriptor fieldDescriptor = topicMetadataDescriptor.findFieldByName(
              CatalogTopicConfigUtils.configNameToField(configKey));
      if (!Objects.equals(oldTopicMetadata.getField(fieldDescriptor),
          newTopicMetadata.getField(fieldDescriptor))) {
        result.add(configKey);
      }
    }
    return result;
  }

  public static ConnectionMode getOrDefaultClusterLinkConnectionMode(
      ConfigurationsImage configurationsImage,
      ClusterLinkConfig.LinkMode linkMode,
      String clusterLinkId,
      Logger logger) {
    // A link with no stored config yields empty Properties here, and a missing connection-mode key
    // is then read as an empty string.
    Properties props = configurationsImage.configProperties(
        new ConfigResource(ConfigResource.Type.CLUSTER_LINK, clusterLinkId));
    String connectionModeProp =
        props.getOrDefault(kafka.server.link.ClusterLinkConfig.ConnectionModeProp(), "").toString();
    ConnectionMode connectionMode;
    try {
      // Any value that fromString rejects with InvalidConfigurationException is replaced by the
      // default for the link mode, with a warning. Other exceptions are passed on to the caller.
      connectionMode = ConnectionMode.fromString(connectionModeProp);
    } catch (InvalidConfigurationException e) {
      connectionMode = kafka.server.link.ClusterLinkConfig.defaultConnectionMode(linkMode);
      logger.warn(
          "No valid connection mode found in cluster link's configs. Connection mode is defaulted"
          + " as "
          + connectionMode.name());
    }
    return connectionMode;
  }

  /**
   * Check if the metadata event has changed.
   *
   * @return true if event is changed.
   */
  public static boolean eventHasChanged(
      MetadataEvent oldMetadataEvent, MetadataEvent newMetadataEvent) {
    // Two nulls count as unchanged, and exactly one null counts as changed.
    if (oldMetadataEvent == null && newMetadataEvent == null) {
      return false;
    }
    if (oldMetadataEvent == null || newMetadataEvent == null) {
      return true;
    }

    // Protobuf getters return default instances for unset submessages. That lets topic records and
    // cluster-link records go through the same comparison: for a pair of link records the topic
    // parts are equal defaults, so only the ClusterLinkMetadata equality decides.
    boolean eventSame = Objects.equals(oldMetadataEvent.getTopicMetadata().getTopicName(),
        newMetadataEvent.getTopicMetadata().getTopicName()) &&
        Objects.equals(oldMetadataEvent.getTopicMetadata().getTopicId(),
            newMetadataEvent.getTopicMetadata().getTopicId()) &&
        Objects.equals(oldMetadataEvent.getTopicMetadata().getPartitionsCount(),
            newMetadataEvent.getTopicMetadata().getPartitionsCount()) &&
        Objects.equals(oldMetadataEvent.getTopicMetadata().getReplicationFactor(),
            newMetadataEvent.getTopicMetadata().getReplicationFactor()) &&
        topicLogConfigDiff(
            oldMetadataEvent.getTopicMetadata(),
            newMetadataEvent.getTopicMetadata()).isEmpty() &&
        oldMetadataEvent.getClusterLinkMetadata().equals(
            newMetadataEvent.getClusterLinkMetadata()) &&
        oldMetadataEvent.getTopicMetadata().getMirrorTopicMetadata().equals(
            newMetadataEvent.getTopicMetadata().getMirrorTopicMetadata()
        );
    return !eventSame;
  }

  /**
   * The constant names themselves are the extension keys, read through name() in
   * metadataCloudEvent, so renaming a constant changes the key sent on the wire.
   */
  enum Extensions {
    route, partitionkey, epoch,

    // The following extensions are for paged snapshot publishing.
    page, lastpage, snapshotid
  }

}
