/*
 * Unchecked exception that keeps a message and its cause.
 */
package org.jalrenor.storage.binstore.providers.exception;

public class ConcurrentBufferInputStreamException extends RuntimeException {

    public ConcurrentBufferInputStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
