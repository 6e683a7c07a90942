package org.jalrenor.storage.binstore.providers.base;

import jakarta.annotation.Nullable;

/**
 * A provider that keeps binaries in a cloud object store.
 */
public abstract class CloudBinaryProvider extends BinaryProviderBase {

    /**
     * A byte range of an object: {@code count} bytes from {@code offset}, or to the end when count
     * is null.
     */
    public record ParsedRange(long offset, @Nullable Long count) {
    }
}
