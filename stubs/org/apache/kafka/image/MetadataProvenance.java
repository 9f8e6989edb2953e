// Stand-in for the broker's metadata provenance: where in the metadata log an image was read up to.
package org.apache.kafka.image;

public record MetadataProvenance(long lastContainedOffset) {
}
