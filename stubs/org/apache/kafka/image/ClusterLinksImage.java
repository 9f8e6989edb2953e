// Stand-in for the broker's cluster links image: the links by name and by id.
package org.apache.kafka.image;

import io.confluent.link.api.ClusterLink;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.Uuid;

public final class ClusterLinksImage {
    private final Map<String, ClusterLink> linksByName = new HashMap<>();
    private final Map<Uuid, ClusterLink> linksById = new HashMap<>();

    public ClusterLinksImage(Collection<ClusterLink> links) {
        links.forEach(link -> {
            linksByName.put(link.linkName(), link);
            linksById.put(link.linkId(), link);
        });
    }

    public Map<String, ClusterLink> linksByName() {
        return linksByName;
    }

    public Map<Uuid, ClusterLink> linksById() {
        return linksById;
    }

    public Optional<ClusterLink> clusterLink(String linkName) {
        return Optional.ofNullable(linksByName.get(linkName));
    }
}
