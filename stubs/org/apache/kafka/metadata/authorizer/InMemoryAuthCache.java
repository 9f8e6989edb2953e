// Stand-in for the authorizer's cache that the broker hands the key-value stream publisher: entries in memory.
package org.apache.kafka.metadata.authorizer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryAuthCache implements AuthorizerExternalUpdater {
    private final Map<ByteBuffer, ByteBuffer> entries = new ConcurrentHashMap<>();
    private volatile boolean initialLoadCompleted = false;

    @Override
    public void updateAuthCacheExternally(byte[] key, byte[] value) {
        entries.put(ByteBuffer.wrap(key.clone()), ByteBuffer.wrap(value.clone()));
    }

    @Override
    public void completeInitialLoad() {
        initialLoadCompleted = true;
    }

    public Map<ByteBuffer, ByteBuffer> entries() {
        return entries;
    }

    public boolean initialLoadCompleted() {
        return initialLoadCompleted;
    }
}
