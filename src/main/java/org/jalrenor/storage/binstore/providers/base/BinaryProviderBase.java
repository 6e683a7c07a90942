/*
 * Base of a chain of binary providers: the factory calls setup and then initialize on each one,
 * and each addStream, exists or getStream that a subclass does not override goes unchanged to the
 * next provider. Settings come from the metadata's params and properties, looked up by name, with
 * typed helpers that turn a blank value into 0 or false. The metric registry is made once in setup
 * from the metadata id, and the tenant properties decide single-tenant mode. contextCreated and
 * contextDestroyed are empty hooks for subclasses.
 */
package org.jalrenor.storage.binstore.providers.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Function;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.common.StorageTenantProperties;
import org.slf4j.MDC;

/**
 * A provider in a chain of binary providers. Its settings are the params of its metadata; what it
 * does not handle itself passes to next().
 */
public abstract class BinaryProviderBase {
    /**
     * MDC key under which getContextTracingId looks up the current request's tracing id.
     */
    public static final String TRACE_ID_MDC_KEY = "traceId";

    private ProviderMetaData providerMetaData;
    /**
     * Null when the metadata has no next, so the last provider of a chain overrides the calls it
     * serves instead of delegating them.
     */
    private BinaryProviderBase next;
    @Getter
    private BinaryProviderCallbackService callbackService;
    @Getter
    protected StorageMetricRegistry storageMetricRegistry;
    /**
     * Kept after setup; setup applies it to the metadata id to fill storageMetricRegistry.
     */
    protected Function<String, StorageMetricRegistry> storageMetricRegistryFactory;
    protected StorageTenantProperties storageTenantProperties;

    /**
     * Called once by the factory, before {@link #initialize()}.
     */
    public void setup(ProviderMetaData providerMetaData, BinaryProviderBase next, BinaryProviderCallbackService callbackService,
                      Function<String, StorageMetricRegistry> storageMetricRegistryFactory,
                      StorageTenantProperties storageTenantProperties) {
        this.providerMetaData = providerMetaData;
        this.next = next;
        this.callbackService = callbackService;
        this.storageMetricRegistryFactory = storageMetricRegistryFactory;
        this.storageTenantProperties = storageTenantProperties;
        // Needs providerMetaData set first, since the registry is keyed by the provider's metadata
        // id.
        this.storageMetricRegistry = storageMetricRegistryFactory.apply(providerMetaData.getId());
    }

    public void initialize() {
    }

    public BinaryProviderBase next() {
        return next;
    }

    public String getParam(String name) {
        Param param = providerMetaData.getParams().get(name);
        // A missing param gives null, not an exception.
        return param == null ? null : param.value();
    }

    public String getProperty(String name) {
        Property property = providerMetaData.getProperties().get(name);
        return property == null ? null : property.value();
    }

    /**
     * 0 when the param is not set.
     */
    public int getIntParam(String name) {
        String value = getParam(name);
        // Surrounding spaces are trimmed: " 12 " gives 12, while a non-numeric value such as "abc"
        // throws NumberFormatException.
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * 0 when the param is not set.
     */
    public long getLongParam(String name) {
        String value = getParam(name);
        return StringUtils.isBlank(value) ? 0L : Long.parseLong(value.trim());
    }

    public boolean getBooleanParam(String name) {
        // Null or blank gives false; after trimming, only "true" in any letter case counts as
        // true.
        return Boolean.parseBoolean(StringUtils.trim(getParam(name)));
    }

    /**
     * The tracing id of the current request, as the host puts it in the logging context.
     */
    public String getContextTracingId() {
        return MDC.get(TRACE_ID_MDC_KEY);
    }

    public boolean isSingleTenant() {
        // No tenant properties and a blank tenant id both mean single tenant.
        return storageTenantProperties == null || StringUtils.isBlank(storageTenantProperties.tenantId());
    }

    public File ensureTempDirExists(File dir) {
        try {
            // createDirectories also succeeds when the directory already exists.
            return Files.createDirectories(dir.toPath()).toFile();
        } catch (IOException e) {
            // Wrapped unchecked so callers need not declare IOException.
            throw new UncheckedIOException("Failed to create temp dir " + dir, e);
        }
    }

    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        // Default behaviour: hand the call to the next provider.
        return next.addStream(binaryStream);
    }

    public BinaryElement exists(BinaryElementRequest request) {
        return next.exists(request);
    }

    public InputStream getStream(BinaryElementRequest request) {
        return next.getStream(request);
    }

    public void contextCreated() {
    }

    public void contextDestroyed() {
    }
}
