/*
 * A read-while-write writer with no metrics registry that adds a way to move the temp file to
 * another location.
 */
package org.jalrenor.storage.binstore.multi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A read-while-write writer without metrics whose temp file can be moved on.
 */
public abstract class CommonReadWhileWriteStreamWriter extends CommonReadWhileWriteStreamWriterRwW {

    protected CommonReadWhileWriteStreamWriter(InputStream in, File tempFile, ClosedAction closedAction, String expectedSha1,
                                               boolean validateChecksum) throws IOException {
        // Passes null as the metrics registry.
        super(in, tempFile, closedAction, expectedSha1, validateChecksum, null);
    }

    public void moveTempFileTo(File cachedFile) throws IOException {
        // REPLACE_EXISTING overwrites a file already at the destination instead of failing.
        Files.move(getTempFile().toPath(), cachedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
