/*
 * Registers two time sensors in the TierFetcher metrics group, each reporting an average and a
 * maximum, and exposes them so callers can record queue time and total time of
 * offset-for-timestamp requests.
 */
package kafka.tier.fetcher;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Avg;
import org.apache.kafka.common.metrics.stats.Max;

/**
 * How long offset-for-timestamp requests wait in the fetcher's queue, and how long they take.
 */
public class TierFetcherMetrics {
    private static final String GROUP = "TierFetcher";

    private final Sensor queuedTimeMs;
    private final Sensor fetchOffsetForTimestampTotalTimeMs;

    public TierFetcherMetrics(Metrics metrics) {
        this.queuedTimeMs = timeSensor(metrics, "offset-for-timestamp-queued-time-ms");
        this.fetchOffsetForTimestampTotalTimeMs = timeSensor(metrics, "offset-for-timestamp-total-time-ms");
    }

    /**
     * Each sensor gets two metrics named after it with "-avg" and "-max" suffixes, for example
     * offset-for-timestamp-queued-time-ms-avg and offset-for-timestamp-queued-time-ms-max.
     */
    private static Sensor timeSensor(Metrics metrics, String name) {
        Sensor sensor = metrics.sensor(name);
        sensor.add(metrics.metricName(name + "-avg", GROUP, "The average " + name), new Avg());
        sensor.add(metrics.metricName(name + "-max", GROUP, "The maximum " + name), new Max());
        return sensor;
    }

    public Sensor queuedTimeMs() {
        return queuedTimeMs;
    }

    public Sensor fetchOffsetForTimestampTotalTimeMs() {
        return fetchOffsetForTimestampTotalTimeMs;
    }
}
