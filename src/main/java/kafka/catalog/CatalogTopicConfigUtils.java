package kafka.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.config.TopicConfig;

/**
 * The topic configs that the catalog receives. Each one has a TopicMetadata field of the name that
 * configNameToField derives from it.
 */
public final class CatalogTopicConfigUtils {

  /**
   * Sent with every topic event.
   */
  public static final List<String> CATALOG_TOPIC_CONFIGS = List.of(
      TopicConfig.CLEANUP_POLICY_CONFIG,
      TopicConfig.RETENTION_MS_CONFIG,
      TopicConfig.MAX_MESSAGE_BYTES_CONFIG);

  /**
   * Sent only when full configs are enabled.
   */
  public static final List<String> ADDITIONAL_CATALOG_TOPIC_CONFIGS = List.of(
      TopicConfig.COMPRESSION_TYPE_CONFIG,
      TopicConfig.MIN_CLEANABLE_DIRTY_RATIO_CONFIG,
      TopicConfig.UNCLEAN_LEADER_ELECTION_ENABLE_CONFIG,
      TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG,
      "leader.replication.throttled.replicas");

  public static final List<String> FULL_CATALOG_TOPIC_CONFIGS;

  static {
    List<String> full = new ArrayList<>(CATALOG_TOPIC_CONFIGS);
    full.addAll(ADDITIONAL_CATALOG_TOPIC_CONFIGS);
    FULL_CATALOG_TOPIC_CONFIGS = Collections.unmodifiableList(full);
  }

  private CatalogTopicConfigUtils() {
  }

  /**
   * The TopicMetadata field name of a topic config: its dots become underscores.
   */
  public static String configNameToField(String configName) {
    return configName.replace('.', '_');
  }
}
