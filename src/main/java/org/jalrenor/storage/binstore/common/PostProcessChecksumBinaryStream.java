package org.jalrenor.storage.binstore.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A stream whose checksums and length are computed as it is read: they are null (length -1) until
 * it has been read to its end or to the length of its Content-Length header, or closed.
 */
public class PostProcessChecksumBinaryStream implements BinaryStream {
    private final ChecksumInputStream stream;
    private final Map<String, String> headers;

    public PostProcessChecksumBinaryStream(InputStream in, Map<String, String> headers) {
        this.stream = new ChecksumInputStream(in, Optional.ofNullable(headers.get("Content-Length")).map(Long::parseLong).orElse(-1L));
        this.headers = headers;
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getSha1() {
        return stream.getSha1();
    }

    @Override
    public String getSha2() {
        return stream.getSha2();
    }

    @Override
    public String getMd5() {
        return stream.getMd5();
    }

    @Override
    public long getLength() {
        return stream.getLength();
    }

    @Override
    public BinaryElement getBinaryElement() {
        BinaryElementImpl element = new BinaryElementImpl(getSha1(), getSha2(), getMd5(), getLength(), stream.isEnded());
        element.getHeaders().putAll(headers);
        return element;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
