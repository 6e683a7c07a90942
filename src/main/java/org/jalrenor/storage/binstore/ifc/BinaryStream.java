package org.jalrenor.storage.binstore.ifc;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A binary's content with its headers; checksums and length as the implementation knows them.
 */
public interface BinaryStream extends Closeable {

    InputStream getStream();

    Map<String, String> getHeaders();

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    BinaryElement getBinaryElement();
}
