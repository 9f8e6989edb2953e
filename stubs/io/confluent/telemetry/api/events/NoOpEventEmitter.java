// Stand-in for the telemetry library's emitter of a host that has none configured: it sends nothing.
package io.confluent.telemetry.api.events;

import java.util.concurrent.CompletableFuture;

public class NoOpEventEmitter implements EventEmitter {
    @Override
    public CompletableFuture<Boolean> emit(Event event) {
        return CompletableFuture.completedFuture(false);
    }
}
