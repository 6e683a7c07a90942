/*
 * Fixes the writer that the federated read-while-write handler uses: for each shared download, it
 * wraps the source stream and temp file in a FederatedReadWhileWriteStreamWriterV2. The
 * constructor passes all its settings to the parent unchanged.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriterRwW;
import org.jalrenor.storage.binstore.multi.InputStreamHandlerKey;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;

/**
 * The handler of {@link FederatedReadInputStreamHandlerV2RwW} with {@link FederatedReadWhileWriteStreamWriterV2} writers.
 */
public class FederatedReadInputStreamHandlerV2 extends FederatedReadInputStreamHandlerV2RwW {

    /**
     * traceIdSource may not be null; Lombok's NonNull adds a check that throws
     * NullPointerException.
     */
    public FederatedReadInputStreamHandlerV2(long parallelDownloadWindowInMillis, @NonNull Supplier<String> traceIdSource, File tempDir,
                                             FederatedBinaryProviderBase provider, StorageMetricRegistry storageMetricRegistry) {
        super(parallelDownloadWindowInMillis, traceIdSource, tempDir, provider, storageMetricRegistry);
    }

    @Override
    protected CommonReadWhileWriteStreamWriterRwW createWriter(@Nonnull InputStreamHandlerKey key, @Nonnull InputStream sourceStream,
                                                               @Nonnull File tempFile, @Nonnull ClosedAction onClosed) throws IOException {
        // Besides the source, the temp file and the close action, the writer gets the binary's
        // sha1 and the expected length from the key's request.
        return new FederatedReadWhileWriteStreamWriterV2(sourceStream, tempFile, onClosed, key.getSha1(), key.getRequest().getLength());
    }
}
