/*
 * Serves the federated v1 read path by giving its parent handler the pieces it needs for each
 * request. Those pieces are a temp file in the lazy temp directory, a source stream obtained
 * through the provider, and a writer that copies that stream into the temp file. The temp file
 * suffix and the writer both read the repository key from the request headers in the same way;
 * when the headers map is null, the key is null. After a complete, error-free copy whose sha1
 * matches (when one is expected), the writer adds a LocalTaskData entry for the temp file to the
 * lazy binaries queue.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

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

public class FederatedReadInputStreamHandlerRwW extends AbstractInputStreamHandlerRwW {

    /**
     * Queried each time a temp file is created, so every file's suffix carries the trace id
     * current at that moment.
     */
    private final Supplier<String> traceIdSource;
    private final File lazyTempDir;
    /**
     * Handed to every writer; a writer adds an entry naming its temp file only when it finishes
     * without error, reads the source fully and passes checksum validation.
     */
    private final PersistedTaskQueue<LocalTaskData> lazyBinaries;
    private final FederatedBinaryProviderBase provider;
    private final StorageMetricRegistry storageMetricRegistry;

    public FederatedReadInputStreamHandlerRwW(long parallelDownloadWindowInMillis, @NonNull Supplier<String> traceIdSource,
                                              File lazyTempDir, PersistedTaskQueue<LocalTaskData> lazyBinaries, FederatedBinaryProviderBase provider,
                                              StorageMetricRegistry storageMetricRegistry) {
        super(parallelDownloadWindowInMillis);
        this.traceIdSource = traceIdSource;
        this.lazyTempDir = lazyTempDir;
        this.lazyBinaries = lazyBinaries;
        this.provider = provider;
        this.storageMetricRegistry = storageMetricRegistry;
    }

    @Override
    @Nonnull
    protected File createTempFileForKey(@Nonnull InputStreamHandlerKey key) {
        Map<String, String> headers = key.getRequest().getHeaders();
        // A request without headers yields a null repository key, which is passed as is to the
        // suffix builder.
        String repoKey = headers != null ? headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()) : null;
        return TmpFileHelper.createTempFile(lazyTempDir, TmpFileHelper.buildSuffix(traceIdSource.get(), repoKey));
    }

    @Override
    @Nonnull
    protected InputStream getSourceStream(@Nonnull InputStreamHandlerKey key) {
        // The stream is whatever the provider returns for the request and is not wrapped here.
        return provider.runTaskOnRemotesWithException(key.getRequest());
    }

    @Override
    protected CommonReadWhileWriteStreamWriterRwW createWriter(@Nonnull InputStreamHandlerKey key,
                                                               @Nonnull InputStream sourceStream,
                                                               @Nonnull File tempFile,
                                                               @Nonnull ClosedAction onClosed) throws IOException {
        Map<String, String> headers = key.getRequest().getHeaders();
        String repoKey = headers != null ? headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()) : null;
        // A null sha1 on the key disables checksum validation in the writer. The request length is
        // allocated against the FEDERATION_V1 temp-folder quota as soon as the writer is built.
        return new FederatedReadWhileWriteStreamWriterRwW(sourceStream, tempFile, onClosed, storageMetricRegistry, key.getSha1(),
                key.getRequest().getLength(), repoKey, lazyBinaries);
    }
}
