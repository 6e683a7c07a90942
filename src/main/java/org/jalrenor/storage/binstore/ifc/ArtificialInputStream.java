/*
 * Reports the checksums, length and headers it was given but serves an empty stream, so reading it
 * does not reproduce those values. Its element is built by BinaryElementImpl.of and is always
 * marked as existing.
 */
package org.jalrenor.storage.binstore.ifc;

import java.io.InputStream;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A binary declared by its checksums and length, without content.
 */
@Getter
@RequiredArgsConstructor
public class ArtificialInputStream implements BinaryStream {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers;

    @Override
    public InputStream getStream() {
        // Each call returns a new empty stream whose first read returns end of stream.
        return InputStream.nullInputStream();
    }

    @Override
    public BinaryElement getBinaryElement() {
        return BinaryElementImpl.of(this);
    }

    /**
     * Holds no resource, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
