package kafka.tier.store;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * The object store that holds tiered segments: each read gives the bytes of one fragment of a
 * segment from a start position up to an end position, or to the fragment's end.
 */
public interface TierObjectStore {
    TierObjectStoreResponse getObjectStoreFragment(ObjectMetadata metadata, FragmentType type, Long start)
        throws IOException;

    CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectMetadata metadata, FragmentType type,
                                                                           Long start);

    CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectMetadata metadata, FragmentType type,
                                                                           Long start, Long end);
}
