package org.jalrenor.storage.binstore.multi;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * A request to an input stream handler; downloads are shared by sha1.
 */
@Getter
@RequiredArgsConstructor
public class InputStreamHandlerKey {
    private final BinaryElementRequest request;

    public String getSha1() {
        return request.getSha1();
    }
}
