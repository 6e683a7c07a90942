package org.jalrenor.metrics.model;

import java.util.Map;

/**
 * One measured value, by name and labels.
 */
public record Metric(String name, Map<String, String> labels, double value) {
}
