/*
 * A read-only view of a binary: whether it exists, its headers, its three checksums and its
 * length.
 */
package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

public interface BinaryElement {

    boolean exists();

    Map<String, String> getHeaders();

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();
}
