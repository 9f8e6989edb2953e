// Stand-in for the broker's cluster links delta: the ids of the links added and deleted.
package org.apache.kafka.image;

import java.util.Set;

import org.apache.kafka.common.Uuid;

public record ClusterLinksDelta(Set<Uuid> addedClusterLinks, Set<Uuid> deletedClusterLinks) {
}
