package org.jalrenor.storage.common;

/**
 * The tenant that the providers serve; a null tenant id means a single-tenant install.
 */
public record StorageTenantProperties(String tenantId) {
}
