package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

public interface BinaryElementRequest {

    String getSha1();

    /**
     * Mutable: providers may add or replace headers on the way down the chain.
     */
    Map<String, String> getHeaders();

    long getLength();
}
