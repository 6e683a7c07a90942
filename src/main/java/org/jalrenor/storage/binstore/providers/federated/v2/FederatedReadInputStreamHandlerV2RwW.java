/*
 * Supplies the per-key hooks of the read-while-write handler for federated reads. Each key gets a
 * temp file in tempDir whose suffix carries a fresh trace id and the request's repository key. Its
 * data comes from the provider's remote nodes, and a V2 writer with metrics is built over that
 * stream and file.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.AbstractInputStreamHandlerRwW;
import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriterRwW;
import org.jalrenor.storage.binstore.multi.InputStreamHandlerKey;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

/**
 * An input stream handler responsible of retrieving streams
 * from federation remote nodes into temp files.
 */
public class FederatedReadInputStreamHandlerV2RwW extends AbstractInputStreamHandlerRwW {

    private final Supplier<String> traceIdSource;
    private final File tempDir;
    private final FederatedBinaryProviderBase provider;
    private final StorageMetricRegistry storageMetricRegistry;

    /**
     * traceIdSource is null-checked by Lombok, and the other arguments are stored as given; the
     * window value goes only to the base class.
     */
    public FederatedReadInputStreamHandlerV2RwW(long parallelDownloadWindowInMillis, @NonNull Supplier<String> traceIdSource, File tempDir, FederatedBinaryProviderBase provider, StorageMetricRegistry storageMetricRegistry) {
        super(parallelDownloadWindowInMillis);
        this.traceIdSource = traceIdSource;
        this.tempDir = tempDir;
        this.provider = provider;
        this.storageMetricRegistry = storageMetricRegistry;
    }

    @Nonnull
    @Override
    protected File createTempFileForKey(@Nonnull InputStreamHandlerKey key) {
        Map<String, String> headers = key.getRequest().getHeaders();
        // Requests without a header map give a null repository key, which reaches the suffix
        // builder unchanged instead of failing here.
        String repoKey = headers != null ? headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()) : null;
        // The trace id supplier is queried once per temp file, so each file carries the id current
        // when it is created.
        return TmpFileHelper.createTempFile(tempDir, TmpFileHelper.buildSuffix(traceIdSource.get(), repoKey));
    }

    @Nonnull
    @Override
    protected InputStream getSourceStream(@Nonnull InputStreamHandlerKey key) {
        // There is no fallback here: whatever the provider returns or throws passes straight
        // through.
        return provider.runTaskOnRemotesWithException(key.getRequest());
    }

    @Override
    protected CommonReadWhileWriteStreamWriterRwW createWriter(@Nonnull InputStreamHandlerKey key, @Nonnull InputStream sourceStream, @Nonnull File tempFile, @Nonnull ClosedAction onClosed) throws IOException {
        // The key's SHA-1 becomes the writer's expected checksum, and the request length becomes
        // the size reserved in the temp-folder quota.
        return new FederatedReadWhileWriteStreamWriterV2RwW(sourceStream, tempFile, onClosed, storageMetricRegistry, key.getSha1(), key.getRequest().getLength());
    }

}
