/*
 * Holds a binary's checksums, length and existence flag, which are fixed at construction, plus a
 * header map that starts empty and can be changed. The four-argument constructor marks the element
 * as existing. of() copies a stream's values and its headers.
 */
package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

@Getter
public class BinaryElementImpl implements BinaryElement {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final boolean exists;
    /**
     * Callers fill this map through getHeaders(), as of() does.
     */
    private final Map<String, String> headers = new HashMap<>();

    public BinaryElementImpl(String sha1, String sha2, String md5, long length) {
        this(sha1, sha2, md5, length, true);
    }

    public BinaryElementImpl(String sha1, String sha2, String md5, long length, boolean exists) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        this.exists = exists;
    }

    /**
     * The element of a stream whose checksums and length are known, with its headers.
     */
    public static BinaryElementImpl of(BinaryStream stream) {
        // A null checksum or a -1 length reported by the stream is copied as is, and the element
        // is always marked as existing.
        BinaryElementImpl element = new BinaryElementImpl(stream.getSha1(), stream.getSha2(), stream.getMd5(), stream.getLength());
        element.getHeaders().putAll(stream.getHeaders());
        return element;
    }

    /**
     * Lombok would name the boolean getter isExists, so exists() is written out to satisfy
     * BinaryElement.
     */
    @Override
    public boolean exists() {
        return exists;
    }
}
