// Stand-in for the telemetry exporter that would send each event to the topic its route names: it
// keeps every event it is given, in order, and answers true.
package io.confluent.telemetry.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class InMemoryEventEmitter implements EventEmitter {
    private final List<Event> events = new ArrayList<>();

    @Override
    public synchronized CompletableFuture<Boolean> emit(Event event) {
        events.add(event);
        return CompletableFuture.completedFuture(true);
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }
}
