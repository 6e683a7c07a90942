/*
 * Reads a pooling connection manager's total statistics and turns them into four gauges-like
 * Metric values, each labelled with the pool name and the provider id.
 */
package org.jalrenor.storage.binstore.metrics;

import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.jalrenor.metrics.model.Metric;

/**
 * The figures of an HTTP connection pool, labelled with the pool and the provider.
 */
@UtilityClass
public class StorageHttpPoolMetricHelper {

    public List<Metric> collect(PoolingHttpClientConnectionManager pool, String poolName, String providerId) {
        // getTotalStats sums the pool's leased, available, pending and maximum connections over
        // all routes as one snapshot.
        PoolStats stats = pool.getTotalStats();
        Map<String, String> labels = Map.of("pool", poolName, "provider", providerId);
        // All four metrics share the same immutable label map, so Map.of rejects a null pool name
        // or provider id.
        return List.of(
                new Metric("http_pool_leased_connections", labels, stats.getLeased()),
                new Metric("http_pool_available_connections", labels, stats.getAvailable()),
                new Metric("http_pool_pending_connections", labels, stats.getPending()),
                new Metric("http_pool_max_connections", labels, stats.getMax()));
    }
}
