/*
 * Kinds of temp folder whose reserved bytes are counted separately.
 */
package org.jalrenor.storage.binstore.quota;

public enum BinaryStoreTempFolderType {
    FEDERATION_V1,
    FEDERATION_V2
}
