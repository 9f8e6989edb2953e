package kafka.catalog;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kafka.server.link.ClusterLinkConfig;

/**
 * Delineates which configurations are allowed to be sent to Stream Catalog in USM mode.
 */
public final class UsmClusterLinkConfigAllowlist {
  /**
   * All Cluster Link configs that should be sent in USM mode.
   */
  static final Set<String> ALLOWED_KEYS = Set.of(
      ClusterLinkConfig.AutoMirroringEnableProp(),
      ClusterLinkConfig.TopicFiltersProp(),
      "cluster.link.prefix",
      ClusterLinkConfig.ConsumerOffsetSyncEnableProp(),
      ClusterLinkConfig.ConsumerOffsetGroupFiltersProp(),
      ClusterLinkConfig.AclSyncEnableProp(),
      ClusterLinkConfig.AclFiltersProp(),
      "bootstrap.servers");

  private UsmClusterLinkConfigAllowlist() {
  }

  /**
   * Returns a map containing all configs which should be sent in the Cluster Link update event for
   * USM mode.
   */
  public static Map<String, String> filter(Properties clusterLinkConfig) {
    // Always returns a new mutable map, which is empty for null input or input with no String
    // properties, its own or its defaults'. getProperty also consults the Properties defaults. It
    // yields null for non-String values, so those keys are skipped.
    Map<String, String> result = new HashMap<>();
    if (clusterLinkConfig == null || clusterLinkConfig.stringPropertyNames().isEmpty()) {
      return result;
    }
    for (String key : ALLOWED_KEYS) {
      String value = clusterLinkConfig.getProperty(key);
      if (value != null) {
        result.put(key, value);
      }
    }
    return result;
  }
}
