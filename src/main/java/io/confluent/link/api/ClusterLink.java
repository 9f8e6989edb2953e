package io.confluent.link.api;

import org.apache.kafka.common.Uuid;

/**
 * A cluster link: its name and id, the cluster it links to, and which way it mirrors.
 */
public record ClusterLink(String linkName, Uuid linkId, String remoteClusterId, ClusterLinkConfig.LinkMode linkMode) {
}
