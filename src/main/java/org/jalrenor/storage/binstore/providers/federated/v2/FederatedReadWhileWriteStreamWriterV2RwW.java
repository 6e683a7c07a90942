/*
 * The same quota-reserving federated V2 writer, built on the RwW base class with a metric registry
 * and without overriding moveTempFileTo.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriterRwW;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

@Slf4j
public class FederatedReadWhileWriteStreamWriterV2RwW extends CommonReadWhileWriteStreamWriterRwW {

    public FederatedReadWhileWriteStreamWriterV2RwW(@Nonnull InputStream in, @Nonnull File tempFile,
                                                    @Nonnull ClosedAction closedAction,
                                                    @Nonnull StorageMetricRegistry storageMetricRegistry,
                                                    @Nullable String expectedSha1,
                                                    long expectedLength
    ) throws IOException {
        // The metric registry goes to the base class, and the false flag is passed the same way as
        // in the non-RwW writer.
        super(in, tempFile, closedAction, expectedSha1, false,  storageMetricRegistry);
        // Quota for expectedLength is reserved after super returns, so a failing base constructor
        // allocates nothing.
        TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.FEDERATION_V2, tempFile, expectedLength);
    }

    @Override
    protected boolean myAfterClose() {
        // Always true, with nothing extra done after close.
        return true;
    }
}
