// Stand-in for the broker's interface through which the authorizer's cache is fed from outside.
package org.apache.kafka.metadata.authorizer;

public interface AuthorizerExternalUpdater {
    void updateAuthCacheExternally(byte[] key, byte[] value);

    void completeInitialLoad();
}
