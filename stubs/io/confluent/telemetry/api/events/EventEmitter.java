// Stand-in for the telemetry library's event emitter: completes with whether the event was sent.
package io.confluent.telemetry.api.events;

import java.util.concurrent.CompletableFuture;

public interface EventEmitter {
    CompletableFuture<Boolean> emit(Event event);
}
