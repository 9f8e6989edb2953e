// Stand-in for the broker's metadata loader manifest: what kind of update the loader publishes, and up to where.
package org.apache.kafka.image.loader;

import org.apache.kafka.image.MetadataProvenance;

public record LoaderManifest(LoaderManifestType type, MetadataProvenance provenance) {
}
