/*
 * Turns a linked list of provider metadata into a chain of provider objects. buildProvider
 * recurses into the next metadata first, so the tail of the chain exists and is initialized before
 * the provider pointing to it is set up. The class is chosen by matching the metadata type against
 * the nativeName in each known class's BinaryProviderClassInfo annotation, and it is made through
 * its no-argument constructor.
 */
package org.jalrenor.storage.binstore.providers.builder;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.providers.federated.v2.FederatedBinaryProviderV2;
import org.jalrenor.storage.binstore.providers.federated.v2.FederatedRemoteBinaryProviderV2;
import org.jalrenor.storage.common.StorageTenantProperties;
import org.jalrenor.type.s3.S3AwsBinaryProvider;

/**
 * Builds a chain of providers from metadata.
 */
@UtilityClass
public class BinaryProviderFactory {
    /**
     * The only types buildProvider accepts; each class must carry BinaryProviderClassInfo, or the
     * lookup throws NullPointerException.
     */
    private static final List<Class<? extends BinaryProviderBase>> PROVIDER_CLASSES = List.of(
            S3AwsBinaryProvider.class,
            FederatedBinaryProviderV2.class,
            FederatedRemoteBinaryProviderV2.class);

    /**
     * Builds the provider of the metadata's type and, before it, the chain of its next metadata;
     * each provider is initialized once it is set up.
     */
    public BinaryProviderBase buildProvider(ProviderMetaData metaData, BinaryProviderCallbackService callbackService,
                                            Function<String, StorageMetricRegistry> storageMetricRegistryFactory,
                                            StorageTenantProperties storageTenantProperties) {
        // Tail first: for metadata A → B, provider B is built and initialized before A, which then
        // receives B as its next.
        BinaryProviderBase next = metaData.getNext() == null ? null
                : buildProvider(metaData.getNext(), callbackService, storageMetricRegistryFactory, storageTenantProperties);
        BinaryProviderBase provider = newProvider(metaData.getType());
        provider.setup(metaData, next, callbackService, storageMetricRegistryFactory, storageTenantProperties);
        // initialize runs after setup, so params and next are available to it.
        provider.initialize();
        return provider;
    }

    private BinaryProviderBase newProvider(String type) {
        // The first matching class wins; an unknown type fails with IllegalArgumentException.
        Class<? extends BinaryProviderBase> providerClass = PROVIDER_CLASSES.stream()
                .filter(candidate -> candidate.getAnnotation(BinaryProviderClassInfo.class).nativeName().equals(type))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No binary provider of type " + type));
        try {
            return providerClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // Reflection failures, including an exception thrown by the constructor, become one
            // unchecked exception.
            throw new IllegalStateException("Failed to create binary provider of type " + type, e);
        }
    }
}
