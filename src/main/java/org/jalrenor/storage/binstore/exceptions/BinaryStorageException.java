/*
 * Unchecked exception carrying a storage failure message and, optionally, its cause.
 */
package org.jalrenor.storage.binstore.exceptions;

public class BinaryStorageException extends RuntimeException {

    public BinaryStorageException(String message) {
        super(message);
    }

    public BinaryStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
