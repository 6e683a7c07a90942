/*
 * Reads the whole file once at construction, through a ChecksumInputStream with no expected
 * length, so its sha1, sha256, md5 and length are fixed before any upload. getStream then opens
 * the file lazily and returns the same stream on every call, and close releases that stream.
 */
package org.jalrenor.storage.binstore.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A binary held in a local file; its checksums and length are computed when it is created, before
 * any upload.
 */
@Getter
public class PreProcessChecksumBinaryStream implements BinaryStream {
    private final File file;
    private final Map<String, String> headers;
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private InputStream stream;

    public PreProcessChecksumBinaryStream(File file, Map<String, String> headers) throws IOException {
        this.file = file;
        this.headers = headers;
        // With an expected length of -1, the digests are finalized by the end of the file during
        // consume. Try-with-resources also closes the file used for hashing.
        try (ChecksumInputStream checksums = new ChecksumInputStream(new FileInputStream(file), -1)) {
            IOUtils.consume(checksums);
            sha1 = checksums.getSha1();
            sha2 = checksums.getSha2();
            md5 = checksums.getMd5();
            // The stream has ended here, so this is the real byte count and not -1.
            length = checksums.getLength();
        }
    }

    @Override
    public synchronized InputStream getStream() {
        if (stream == null) {
            try {
                stream = new FileInputStream(file);
            } catch (IOException e) {
                // getStream declares no IOException, so a failure to open the file is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }
        return stream;
    }

    @Override
    public BinaryElement getBinaryElement() {
        return BinaryElementImpl.of(this);
    }

    @Override
    public void close() {
        // closeQuietly accepts a null stream, so closing before getStream was ever called does
        // nothing.
        IOUtils.closeQuietly(stream);
    }
}
