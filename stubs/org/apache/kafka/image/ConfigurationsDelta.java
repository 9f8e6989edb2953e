// Stand-in for the broker's configurations delta: the changed configs of each resource.
package org.apache.kafka.image;

import java.util.Map;

import org.apache.kafka.common.config.ConfigResource;

public record ConfigurationsDelta(Map<ConfigResource, Map<String, String>> changes) {
}
