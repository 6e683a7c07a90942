/*
 * Shares one download per sha1. The first request opens the source and gets the writer itself,
 * which copies the content to a temp file as it is read. Later requests within
 * parallelDownloadWindowInMillis of that start wait for the writer and then read the temp file
 * through it. The map entry is removed when the writer closes, when it fails to start, or when a
 * joiner finds it already closed. Subclasses supply the temp file, the source and the writer.
 */
package org.jalrenor.storage.binstore.multi;

import com.google.common.base.Throwables;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * One download per sha1 at a time: the first request opens the source and reads it through a
 * writer that spools it to a temp file; requests within parallelDownloadWindowInMillis of that
 * start read the temp file while it is written. A download is dropped once its writer is closed.
 */
public abstract class AbstractInputStreamHandlerRwW {
    private final long parallelDownloadWindowInMillis;
    /**
     * Keyed by sha1. Each Download pairs its start time with a future that completes once the
     * writer exists.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    protected AbstractInputStreamHandlerRwW(long parallelDownloadWindowInMillis) {
        this.parallelDownloadWindowInMillis = parallelDownloadWindowInMillis;
    }

    @Nonnull
    protected abstract File createTempFileForKey(@Nonnull InputStreamHandlerKey key);

    @Nonnull
    protected abstract InputStream getSourceStream(@Nonnull InputStreamHandlerKey key);

    protected abstract CommonReadWhileWriteStreamWriterRwW createWriter(@Nonnull InputStreamHandlerKey key,
                                                                        @Nonnull InputStream sourceStream,
                                                                        @Nonnull File tempFile,
                                                                        @Nonnull ClosedAction onClosed) throws IOException;

    public InputStream getStream(InputStreamHandlerKey key) throws IOException {
        while (true) {
            long now = System.currentTimeMillis();
            Download fresh = new Download(now, new CompletableFuture<>());
            // compute is atomic per key, so only one caller installs a new download. With a 1000
            // ms window and a download started at 0, a request at 800 joins it, while a request at
            // 1200 replaces the entry with a new download; the older writer keeps serving its own
            // readers.
            Download download = downloads.compute(key.getSha1(), (sha1, current) ->
                    current != null && now - current.startMillis() <= parallelDownloadWindowInMillis ? current : fresh);
            // Only the caller whose own Download object was installed starts the source; every
            // other caller joins.
            if (download == fresh) {
                return startDownload(key, fresh);
            }
            InputStream reader;
            try {
                // join blocks until the starter has created the writer or failed.
                reader = download.writer().join().newReader();
            } catch (CompletionException e) {
                // Rethrows the starter's failure as it was thrown: an IOException or unchecked
                // exception unwrapped, anything else still wrapped.
                Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
                Throwables.throwIfUnchecked(e.getCause());
                throw e;
            }
            if (reader != null) {
                return reader;
            }
            // Its writer was closed meanwhile.
            downloads.remove(key.getSha1(), download);
        }
    }

    private InputStream startDownload(InputStreamHandlerKey key, Download download) throws IOException {
        InputStream source = null;
        File tempFile = null;
        try {
            source = getSourceStream(key);
            tempFile = createTempFileForKey(key);
            CommonReadWhileWriteStreamWriterRwW writer = createWriter(key, source, tempFile,
                    () -> downloads.remove(key.getSha1(), download));
            download.writer().complete(writer);
            // The first requester reads the writer directly; its reads fill the temp file for
            // everyone else.
            return writer;
        } catch (Throwable e) {
            // On any failure, joiners get the same error through the future, the source is closed
            // and a temp file already created is deleted before rethrowing.
            downloads.remove(key.getSha1(), download);
            download.writer().completeExceptionally(e);
            IOUtils.closeQuietly(source);
            if (tempFile != null) {
                Files.deleteIfExists(tempFile.toPath());
            }
            throw e;
        }
    }

    /**
     * The start time is fixed when the entry is created and is not updated by joiners, so the
     * window counts from the first request.
     */
    private record Download(long startMillis, CompletableFuture<CommonReadWhileWriteStreamWriterRwW> writer) {
    }
}
