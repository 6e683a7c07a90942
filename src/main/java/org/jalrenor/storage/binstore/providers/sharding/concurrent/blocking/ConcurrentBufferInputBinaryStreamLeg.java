/*
 * An InputStream that reads from its own position in a buffer shared with the other legs of the
 * same parent. Every read and close locks the parent. A leg that has used up the buffer waits on
 * the parent's monitor while the parent reports a leg that can still progress. Once none can, or
 * its wait time runs out, it reloads the buffer itself and wakes all waiters. close removes the
 * leg from the parent, so the remaining legs stop waiting for it.
 */
package org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * One reader of the parent's shared buffer. All legs synchronize on the parent: a leg that reached
 * the end of the buffer waits until no leg can still progress in it (or waitTimeoutMillis passed),
 * then reloads the buffer for all of them.
 */
@Slf4j
public class ConcurrentBufferInputBinaryStreamLeg extends InputStream {
    @Getter
    private final int legId;
    private final ConcurrentBufferInputBinaryProviderStream parent;
    private final long waitTimeoutMillis;
    /**
     * Offset up to which this leg has read; it is compared with the parent's main stream position.
     */
    private volatile long position = 0;
    @Getter
    private volatile boolean closed = false;

    public ConcurrentBufferInputBinaryStreamLeg(int legId, ConcurrentBufferInputBinaryProviderStream parent,
                                                long waitTimeoutMillis) {
        this.legId = legId;
        this.parent = parent;
        this.waitTimeoutMillis = waitTimeoutMillis;
    }

    /**
     * @return true if this leg has read all the bytes of the current buffer
     */
    public boolean isEndOfBuffer() {
        // For example, position 4096 against a main stream position of 4096 means this leg has
        // read the whole current buffer.
        return position >= parent.getMainStreamPosition();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask returns 0..255, so byte 0xFF is not mistaken for the end-of-stream value -1.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        Objects.checkFromIndexSize(offset, length, bytes.length);
        if (closed) {
            throw new IOException("Leg " + legId + " is closed");
        }
        if (length == 0) {
            return 0;
        }
        synchronized (parent) {
            // The deadline is set once per call, so all the waiting in one read is bounded by
            // waitTimeoutMillis in total.
            long deadline = System.currentTimeMillis() + waitTimeoutMillis;
            // A loop rather than an if: after a wake-up or a reload the leg checks again, because
            // the buffer may still be used up.
            while (isEndOfBuffer() && !parent.isEndOfFile()) {
                long left = deadline - System.currentTimeMillis();
                // Waits only while time is left and another leg can still progress; otherwise this
                // leg reloads the buffer.
                if (left > 0 && parent.unblockedStreamExist()) {
                    waitForOtherLegs(left);
                } else {
                    if (left <= 0) {
                        log.debug("Leg {} waited {} ms for the other legs, reloading the buffer", legId, waitTimeoutMillis);
                    }
                    try {
                        parent.reloadBuffer(legId);
                    } finally {
                        // In finally, so waiting legs wake up and recheck even if the reload
                        // throws.
                        parent.notifyAll();
                    }
                }
            }
            int read = parent.readFromBuffer(legId, bytes, offset, length, position);
            if (read > 0) {
                position += read;
                if (isEndOfBuffer()) {
                    // Wakes legs that are waiting for this one to finish the buffer.
                    parent.notifyAll();
                }
            }
            return read;
        }
    }

    private void waitForOtherLegs(long millis) throws InterruptedIOException {
        try {
            parent.wait(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Leg " + legId + " interrupted while waiting for the other legs");
        }
    }

    @Override
    public void close() {
        synchronized (parent) {
            // Set under the parent lock, so no read of this leg can run during the removal.
            closed = true;
            parent.removeLeg(this);
            parent.notifyAll();
        }
    }
}
