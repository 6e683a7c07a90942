package org.jalrenor.storage.binstore.config;

import java.util.List;
import java.util.Map;

import org.jalrenor.storage.binstore.config.model.Param;

/**
 * The default params of each provider type.
 */
public record BinaryProviderConfig(Map<String, List<Param>> defaultParams) {
}
