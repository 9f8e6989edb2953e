/*
 * Registers three counting sensors and a metadata-version gauge on a shared Metrics registry when
 * constructed, and removeCatalogMetrics takes all four off again. Components record events by
 * calling record() on the public sensors. The gauge has no stored value; it asks the supplier each
 * time it is measured.
 */
package kafka.catalog;

import java.util.function.IntSupplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeCount;

/**
 * The catalog collector's metrics while it is active: counts of emitted snapshot and delta events
 * and of event handling errors, and the metadata version gauge.
 */
public class CatalogMetrics {
  static final String GROUP = "catalog-metrics";

  public final Sensor collectorEventHandleErrorSensor;
  public final Sensor snapshotEventEmitSensor;
  public final Sensor deltaEventEmitSensor;

  private final Metrics metrics;
  private final MetricName metadataVersionMetricName;

  public CatalogMetrics(Metrics metrics, IntSupplier metadataVersion) {
    this.metrics = metrics;
    this.collectorEventHandleErrorSensor = countingSensor("collector-event-handle-error",
        "The number of catalog events that failed to be handled or emitted.");
    this.snapshotEventEmitSensor = countingSensor("snapshot-event-emit",
        "The number of catalog snapshot events emitted.");
    this.deltaEventEmitSensor = countingSensor("delta-event-emit",
        "The number of catalog delta events emitted.");
    this.metadataVersionMetricName = metrics.metricName("metadata-version", GROUP,
        "The metadata version of the image the collector reads.");
    // Reads the supplier at every measurement, so the gauge follows the current version without
    // ever being updated.
    metrics.addMetric(metadataVersionMetricName,
        (Measurable) (config, now) -> metadataVersion.getAsInt());
  }

  /**
   * Each sensor carries one metric named after it with "-total" appended, for example
   * "snapshot-event-emit-total". CumulativeCount counts every record() call since the sensor was
   * created.
   */
  private Sensor countingSensor(String name, String description) {
    Sensor sensor = metrics.sensor(name);
    sensor.add(metrics.metricName(name + "-total", GROUP, description), new CumulativeCount());
    return sensor;
  }

  /**
   * Removing a sensor also removes the metrics attached to it. The gauge belongs to no sensor, so
   * it is removed by name.
   */
  public void removeCatalogMetrics() {
    metrics.removeSensor(collectorEventHandleErrorSensor.name());
    metrics.removeSensor(snapshotEventEmitSensor.name());
    metrics.removeSensor(deltaEventEmitSensor.name());
    metrics.removeMetric(metadataVersionMetricName);
  }
}
