// Stand-in for the broker's metadata publisher interface, which its metadata loader calls.
package org.apache.kafka.image.publisher;

import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.raft.LeaderAndEpoch;

public interface MetadataPublisher {
    String name();

    default void onControllerChange(LeaderAndEpoch newLeaderAndEpoch) {
    }

    void onMetadataUpdate(MetadataDelta delta, MetadataImage newImage, LoaderManifest manifest);

    default void close() {
    }
}
