// Stand-in for the telemetry library's cloud event: a plain holder with fluent setters.
package io.confluent.telemetry.api.events;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public class Event {
    private String id;
    private String source;
    private String subject;
    private String type;
    private OffsetDateTime time;
    private String dataContentType;
    private byte[] data;
    private final Map<String, String> extensions = new LinkedHashMap<>();

    public Event setId(String id) {
        this.id = id;
        return this;
    }

    public Event setSource(String source) {
        this.source = source;
        return this;
    }

    public Event setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Event setType(String type) {
        this.type = type;
        return this;
    }

    public Event setTime(OffsetDateTime time) {
        this.time = time;
        return this;
    }

    public Event setData(String dataContentType, byte[] data) {
        this.dataContentType = dataContentType;
        this.data = data;
        return this;
    }

    public Event setExtension(String name, String value) {
        extensions.put(name, value);
        return this;
    }

    public String id() {
        return id;
    }

    public String source() {
        return source;
    }

    public String subject() {
        return subject;
    }

    public String type() {
        return type;
    }

    public OffsetDateTime time() {
        return time;
    }

    public String dataContentType() {
        return dataContentType;
    }

    public byte[] data() {
        return data;
    }

    public Map<String, String> extensions() {
        return extensions;
    }

    @Override
    public String toString() {
        return "Event(type=" + type + ", subject=" + subject + ", source=" + source + ", extensions=" + extensions + ")";
    }
}
