package org.jalrenor.storage.binstore.exceptions;

/**
 * A binary that a provider refuses to store.
 */
public class BinaryRejectedException extends RuntimeException {
}
