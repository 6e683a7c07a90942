package org.jalrenor.storage.binstore.multi;

/**
 * Runs when a read-while-write writer is closed.
 */
@FunctionalInterface
public interface ClosedAction {

    void onClosed();
}
