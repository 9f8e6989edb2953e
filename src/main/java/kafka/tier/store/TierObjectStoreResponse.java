package kafka.tier.store;

import java.io.InputStream;

/**
 * The bytes that one object store read gives.
 */
public interface TierObjectStoreResponse extends AutoCloseable {
    InputStream getInputStream();
}
