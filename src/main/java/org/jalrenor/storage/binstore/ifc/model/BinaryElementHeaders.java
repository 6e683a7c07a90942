/*
 * Header keys for binary requests, each paired with the string it is stored under in a header map.
 */
package org.jalrenor.storage.binstore.ifc.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum BinaryElementHeaders {
    STORAGE_TYPE("storage-type"),
    REPOSITORY_KEY("repository-key"),
    INTERNAL_ORIGIN_URL("internal-origin-url");

    private final String headerName;
}
