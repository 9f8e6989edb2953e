package io.confluent.link.api;

/**
 * A cluster link's configuration types.
 */
public final class ClusterLinkConfig {
  private ClusterLinkConfig() {
  }

  /**
   * Which way a cluster link mirrors.
   */
  public enum LinkMode {
    DESTINATION,
    SOURCE,
    BIDIRECTIONAL
  }
}
