// Stand-in for the broker's loader manifest type: an update read from the log, or a whole snapshot.
package org.apache.kafka.image.loader;

public enum LoaderManifestType {
    LOG_DELTA,
    SNAPSHOT
}
