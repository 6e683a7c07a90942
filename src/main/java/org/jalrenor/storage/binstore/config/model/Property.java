/*
 * A named string value kept by name in ProviderMetaData's properties, where a later one replaces
 * an earlier one.
 */
package org.jalrenor.storage.binstore.config.model;

public record Property(String name, String value) {
}
