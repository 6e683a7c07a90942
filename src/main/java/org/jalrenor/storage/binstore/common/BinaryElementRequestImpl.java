package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * A request for a binary by sha1; the length stays -1 (unknown).
 */
@Getter
public class BinaryElementRequestImpl implements BinaryElementRequest {
    private final String sha1;
    private final long length = -1;
    private final Map<String, String> headers = new HashMap<>();

    public BinaryElementRequestImpl(String sha1) {
        this.sha1 = sha1;
    }

    public void addHeader(BinaryElementHeaders header, String value) {
        headers.put(header.getHeaderName(), value);
    }
}
