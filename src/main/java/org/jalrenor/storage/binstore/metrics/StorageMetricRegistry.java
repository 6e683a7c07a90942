package org.jalrenor.storage.binstore.metrics;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.function.Supplier;

/**
 * Records one provider's storage metrics into the given Micrometer registry, tagged with the
 * provider id.
 */
public class StorageMetricRegistry {
    private final MeterRegistry meterRegistry;
    private final String providerId;

    public StorageMetricRegistry(MeterRegistry meterRegistry, String providerId) {
        this.meterRegistry = meterRegistry;
        this.providerId = providerId;
    }

    /**
     * Records the speed, in bytes per second, of moving {@code bytes} since {@code startMillis}.
     */
    public void observeSpeed(BinaryStoreMetric metric, long bytes, long startMillis) {
        long elapsedMillis = Math.max(1, System.currentTimeMillis() - startMillis);
        DistributionSummary.builder(metric.name())
                .baseUnit("bytes_per_second")
                .tag("provider", providerId)
                .register(meterRegistry)
                .record(bytes * 1000.0 / elapsedMillis);
    }

    public <T> T time(BinaryStoreMetric metric, Supplier<T> action) {
        return Timer.builder(metric.name())
                .tag("provider", providerId)
                .register(meterRegistry)
                .record(action);
    }
}
