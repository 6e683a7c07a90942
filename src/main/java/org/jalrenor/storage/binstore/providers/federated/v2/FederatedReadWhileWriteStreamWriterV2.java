/*
 * Writer for federated V2 reads that reserves temp-folder quota for the expected length and does
 * not support moving its temp file into a cache.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriter;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

@Slf4j
public class FederatedReadWhileWriteStreamWriterV2 extends CommonReadWhileWriteStreamWriter {

    public FederatedReadWhileWriteStreamWriterV2(InputStream in, File tempFile,
                                                 ClosedAction closedAction,
                                                 @Nullable
                                                 String expectedSha1,
                                                 long expectedLength
    ) throws IOException {
        super(in, tempFile, closedAction, expectedSha1, false);
        // The reservation is made only after the superclass constructor succeeds, under the
        // FEDERATION_V2 category. It uses expectedLength, not the bytes later written.
        TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.FEDERATION_V2, tempFile, expectedLength);
    }

    @Override
    protected boolean myAfterClose() {
        // Returns true unconditionally, with no extra work after close.
        return true;
    }

    /**
     * Every call throws, whatever the target file.
     */
    @Override
    public void moveTempFileTo(File cachedFile) {
        // Not supported, this is not a caching stream writer.
        throw new UnsupportedOperationException();
    }

}
