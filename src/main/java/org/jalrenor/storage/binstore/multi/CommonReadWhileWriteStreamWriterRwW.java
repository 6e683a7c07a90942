package org.jalrenor.storage.binstore.multi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import lombok.Getter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

/**
 * The stream of the first reader of a download: every byte read from the source is written to the
 * temp file, which other readers ({@link #newReader()}) read while it is written. Closing it runs
 * the closed action, then deletes the temp file when {@link #myAfterClose()} returns true.
 */
public abstract class CommonReadWhileWriteStreamWriterRwW extends InputStream {
    private final InputStream in;
    private final OutputStream out;
    @Getter
    private final File tempFile;
    private final ClosedAction closedAction;
    private final String expectedSha1;
    protected final boolean validateChecksum;
    protected final Sha1Sum sha1Sum = new Sha1Sum();
    /**
     * The failure to write the temp file, if any.
     */
    @Getter
    private volatile IOException somethingWrong;
    /**
     * Whether the source was read to its end.
     */
    @Getter
    private volatile boolean fullyRead;
    private long written;
    private boolean closed;

    protected CommonReadWhileWriteStreamWriterRwW(InputStream in, File tempFile, ClosedAction closedAction, String expectedSha1,
                                                  boolean validateChecksum, StorageMetricRegistry storageMetricRegistry) throws IOException {
        this.in = in;
        this.out = new FileOutputStream(tempFile);
        this.tempFile = tempFile;
        this.closedAction = closedAction;
        this.expectedSha1 = expectedSha1;
        this.validateChecksum = validateChecksum;
    }

    /**
     * Called once the writer is closed; true to delete the temp file.
     */
    protected abstract boolean myAfterClose();

    @Override
    public int read() throws IOException {
        return readOneByte(this);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        synchronized (this) {
            if (read < 0) {
                fullyRead = true;
            } else if (somethingWrong == null) {
                try {
                    out.write(b, off, read);
                    sha1Sum.digest.update(b, off, read);
                    written += read;
                } catch (IOException e) {
                    somethingWrong = e;
                }
            }
            notifyAll();
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
        }
        try {
            IOUtils.closeQuietly(out);
            in.close();
        } finally {
            closedAction.onClosed();
            if (myAfterClose()) {
                Files.deleteIfExists(tempFile.toPath());
            }
        }
    }

    /**
     * A stream over the temp file that waits for the bytes not yet written; null once this writer
     * is closed.
     */
    synchronized InputStream newReader() throws IOException {
        return closed ? null : new TempFileReader(new FileInputStream(tempFile));
    }

    /**
     * The count of written bytes after position, waiting until there is one; -1 at the source's end.
     */
    private synchronized long awaitWritten(long position) throws IOException {
        while (written <= position) {
            if (somethingWrong != null || (closed && !fullyRead)) {
                throw new IOException("The download of " + expectedSha1 + " stopped before its end", somethingWrong);
            }
            if (fullyRead) {
                return -1;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the download of " + expectedSha1);
            }
        }
        return written - position;
    }

    private static int readOneByte(InputStream in) throws IOException {
        byte[] b = new byte[1];
        return in.read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    protected static final class Sha1Sum {
        private final MessageDigest digest = DigestUtils.getSha1Digest();
        @Getter
        private String checksum;

        /**
         * Ends the digest of the bytes written so far, once.
         */
        public void calc() {
            if (checksum == null) {
                checksum = Hex.encodeHexString(digest.digest());
            }
        }
    }

    private final class TempFileReader extends InputStream {
        private final InputStream file;
        private long position;

        private TempFileReader(InputStream file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            return readOneByte(this);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            long available = awaitWritten(position);
            if (available < 0) {
                return -1;
            }
            int read = file.read(b, off, (int) Math.min(len, available));
            position += Math.max(read, 0);
            return read;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
