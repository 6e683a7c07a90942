package org.jalrenor.storage.binstore.providers.federated.v1;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriterRwW;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommonReadWhileWriteStreamWriterRwW override to support the Federated v1 provider behavior
 */
final class FederatedReadWhileWriteStreamWriterRwW extends CommonReadWhileWriteStreamWriterRwW {
    private static final Logger log = LoggerFactory.getLogger(FederatedReadWhileWriteStreamWriterRwW.class);

    private final String expectedSha1;

    private final String repoKey;

    private final PersistedTaskQueue<LocalTaskData> lazyBinaries;

    /**
     * @param in                   The stream to read from
     * @param tempFile             The temp file to write into
     * @param closedAction         The action to execute when the underlying stream is closed and all data has been consumed and
     *                             written to disk
     * @param expectedSha1         The expected sha1 of the stream (may be null, then the checksum is not validated)
     * @param lazyBinaries         Queue for lazy binaries
     */
    FederatedReadWhileWriteStreamWriterRwW(InputStream in,
                                           File tempFile,
                                           ClosedAction closedAction,
                                           @Nonnull StorageMetricRegistry storageMetricRegistry,
                                           @Nullable String expectedSha1,
                                           long expectedLength,
                                           @Nullable String repoKey,
                                           @Nonnull PersistedTaskQueue<LocalTaskData> lazyBinaries) throws IOException {
        // enable validateChecksum on the super class only if an expected sha1 exists
        super(in, tempFile, closedAction,
                expectedSha1, expectedSha1 != null, storageMetricRegistry);
        this.expectedSha1 = expectedSha1;
        this.repoKey = repoKey;
        this.lazyBinaries = lazyBinaries;
        // The quota is charged for the full expected length before any byte is read, under the
        // FEDERATION_V1 temp folder type.
        TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.FEDERATION_V1, tempFile, expectedLength);
    }

    @Override
    protected boolean myAfterClose() {
        // The checks run in this order: write error, then incomplete read, then checksum. Any
        // failure returns true, so the caller deletes the temp file. Only a clean, full read with
        // a matching sha1 is queued.
        if(getSomethingWrong() != null) {
            log.error("Something went wrong saving the file! for path {}", expectedSha1, getSomethingWrong());
            return true; // So temp file will get deleted by the caller
        }
        if (!isFullyRead()) {
            log.debug("Did not fully read entry {}. Not using temp file.", expectedSha1);
            return true; // So temp file will get deleted by the caller
        }
        if (validateChecksum) {
            sha1Sum.calc(); // Calculates the sha1 if not already calculated
            // This branch is reached only when expectedSha1 was non-null at construction. The
            // comparison is a case-sensitive string equality.
            if (!sha1Sum.getChecksum().equals(expectedSha1)) {
                log.warn("Calculated wrong sha1 from stream. Expected: {}, Calculated: {}. The file will not be populated to filestore", expectedSha1, sha1Sum.getChecksum());
                return true; // So temp file will get deleted by the caller
            }
        }
        // Only the temp file's name is queued, not its path, together with sha1 and repo key.
        // Without validation, expectedSha1 may be null here.
        lazyBinaries.add(new LocalTaskData(getTempFile().getName(), expectedSha1, repoKey));
        return false; // Indicates success
    }

}
