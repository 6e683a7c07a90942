/*
 * Metric kinds; StorageMetricRegistry uses their constant names unchanged as meter names.
 */
package org.jalrenor.storage.binstore.metrics;

public enum BinaryStoreMetric {
    internalUploadSpeed,
    internalSmallUploadSpeed,
    internalCopyDuration
}
