// Stand-in for the broker's configurations image: each resource's configs, as the host's part builds them.
package org.apache.kafka.image;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.config.ConfigResource;

public final class ConfigurationsImage {
    private final Map<ConfigResource, Map<String, String>> data;

    public ConfigurationsImage(Map<ConfigResource, Map<String, String>> data) {
        this.data = data;
    }

    /**
     * A resource's configs; empty Properties for a resource this image doesn't hold.
     */
    public Properties configProperties(ConfigResource resource) {
        Properties properties = new Properties();
        properties.putAll(data.getOrDefault(resource, Map.of()));
        return properties;
    }
}
