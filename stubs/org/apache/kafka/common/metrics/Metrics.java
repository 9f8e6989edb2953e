// Stand-in for kafka-clients' Metrics, which it shadows: a registry of metrics and sensors, plus the
// event emitter that the broker sets for the components it hosts (a NoOpEventEmitter until then).
package org.apache.kafka.common.metrics;

import io.confluent.telemetry.api.events.EventEmitter;
import io.confluent.telemetry.api.events.NoOpEventEmitter;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.utils.Time;

public class Metrics {
    private final MetricConfig config = new MetricConfig();
    private final Time time = Time.SYSTEM;
    private final Map<MetricName, KafkaMetric> metrics = new ConcurrentHashMap<>();
    private final Map<String, Sensor> sensors = new ConcurrentHashMap<>();
    private volatile EventEmitter eventEmitter = new NoOpEventEmitter();

    public MetricName metricName(String name, String group, String description) {
        return new MetricName(name, group, description, Collections.emptyMap());
    }

    public void addMetric(MetricName metricName, Measurable measurable) {
        if (registerMetric(new KafkaMetric(new Object(), metricName, measurable, config, time)) != null) {
            throw new IllegalArgumentException("A metric named '" + metricName + "' already exists");
        }
    }

    public KafkaMetric removeMetric(MetricName metricName) {
        return metrics.remove(metricName);
    }

    public KafkaMetric metric(MetricName metricName) {
        return metrics.get(metricName);
    }

    public Sensor sensor(String name) {
        return sensors.computeIfAbsent(name,
            n -> new Sensor(this, n, null, config, time, Long.MAX_VALUE, Sensor.RecordingLevel.INFO));
    }

    public void removeSensor(String name) {
        Sensor sensor = sensors.remove(name);
        if (sensor != null) {
            sensor.metrics().forEach(metric -> metrics.remove(metric.metricName()));
        }
    }

    /**
     * Called back by a Sensor for each metric it adds: null, or the metric that already has the name.
     */
    KafkaMetric registerMetric(KafkaMetric metric) {
        return metrics.putIfAbsent(metric.metricName(), metric);
    }

    public EventEmitter eventEmitter() {
        return eventEmitter;
    }

    public void setEventEmitter(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }
}
