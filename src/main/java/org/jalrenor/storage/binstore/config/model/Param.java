/*
 * A named string value of provider metadata; ProviderMetaData keys it by name, so a later param
 * with the same name replaces an earlier one.
 */
package org.jalrenor.storage.binstore.config.model;

public record Param(String name, String value) {
}
