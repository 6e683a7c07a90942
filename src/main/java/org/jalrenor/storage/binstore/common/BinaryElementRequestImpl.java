/*
 * A request for a binary by sha1 and length, with a header map that can be filled through
 * addHeader.
 */
package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * A request for a binary by sha1, of a known length or -1 (unknown).
 */
@Getter
public class BinaryElementRequestImpl implements BinaryElementRequest {
    private final String sha1;
    private final long length;
    private final Map<String, String> headers = new HashMap<>();

    public BinaryElementRequestImpl(String sha1) {
        this(sha1, -1);
    }

    public BinaryElementRequestImpl(String sha1, long length) {
        this.sha1 = sha1;
        this.length = length;
    }

    public void addHeader(BinaryElementHeaders header, String value) {
        // Stores the value under the enum's header name, so REPOSITORY_KEY goes under
        // "repository-key". Adding the same header again replaces the earlier value.
        headers.put(header.getHeaderName(), value);
    }
}
