package org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.exception.ConcurrentBufferInputStreamException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle multiple readers/legs of 1 stream.
 * They can be read in parallel, and will be provided data without additional remote requests.
 */
public class ConcurrentBufferInputBinaryProviderStream implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(ConcurrentBufferInputBinaryProviderStream.class);

    @Getter
    private final ConcurrentBufferInputBinaryStreamLeg[] legs;
    @Getter
    private final ExecutorService executor;
    /**
     * One buffer shared by all legs; it holds the source bytes from bufferStartPosition up to, but
     * not including, realPosition.
     */
    private final byte[] buffer;
    private final BinaryStream source;
    private final InputStream sourceStream;
    private final long contentLength;
    @Getter
    private volatile boolean endOfFile = false;
    private volatile long realPosition = 0;
    private volatile long bufferStartPosition = 0;
    private volatile boolean sourceThrewException = false;

    public ConcurrentBufferInputBinaryProviderStream(BinaryStream source, int bufferSize, long waitTimeoutMillis, int nbLegs,
                                                     ExecutorService executor) {
        this.executor = executor;
        this.source = source;
        sourceStream = source.getStream();
        buffer = new byte[bufferSize];
        // Without a Content-Length header the length is -1 and end of file is seen only when read
        // returns a negative value. A non-numeric header makes the constructor throw.
        contentLength = Optional.ofNullable(source.getHeaders().get("Content-Length")).map(Long::parseLong).orElse(-1L);
        legs = new ConcurrentBufferInputBinaryStreamLeg[nbLegs];
        for (int i = 0; i < nbLegs; i++) {
            legs[i] = new ConcurrentBufferInputBinaryStreamLeg(i, this, waitTimeoutMillis);
        }
        // The first chunk is read eagerly, so source errors surface from the constructor; -1 marks
        // that no leg asked for it.
        reloadBuffer(-1);
    }

    /**
     * Load a new buffer content.
     * A leg read got into the end of buffer and requested a new buffer load.
     *
     * @param sourceLegId Leg Id who triggered the reload
     */
    public void reloadBuffer(int sourceLegId) {
        try {
            // A read may return fewer bytes than the buffer holds.
            int read = sourceStream.read(buffer, 0, buffer.length);
            log.trace("Reload Buffer {}: {}, {}, {}, {}", buffer.length, read,
                    bufferStartPosition, realPosition, endOfFile);
            // With a known length, end of file is set as soon as the bytes read reach it, so no
            // further read is made. Example: length 10, buffer 4: reads of 4, 4 and 2 give 2 + 8 =
            // 10.
            if (read < 0 || (contentLength >= 0L && contentLength == read + realPosition)) {
                endOfFile = true;
            }
            // The start must take the old position before it is advanced, so the window covers
            // exactly the bytes just read.
            bufferStartPosition = realPosition;
            realPosition += Math.max(read, 0);
        } catch (Exception e) {
            // readFromBuffer checks this flag only once endOfFile is set; it then throws instead
            // of returning -1.
            sourceThrewException = true;
            log.trace("Exception while reloading buffer from source. Setting sourceThrewException to true. LegId {}", sourceLegId);
            throw new ConcurrentBufferInputStreamException("Failed to read " + buffer.length + " bytes stream from inputStream to buffer. LegId " + sourceLegId, e);
        }
    }

    /**
     * @param legId    who request data
     * @param bytes    the array which will be filled with data
     * @param offset   the offset to start read from the buffer to the bytes array
     * @param length   the number of bytes to read from the buffer to the bytes array
     * @param position the position of the read
     * @return the number of bytes read
     */
    public int readFromBuffer(int legId, byte[] bytes, int offset, int length, long position) {
        // Legs may only read inside the current window. At or past its end they get -1 at end of
        // file and an error otherwise. Below its start the bytes have already been overwritten.
        if (position >= realPosition) {
            if (endOfFile) {
                if (sourceThrewException) {
                    log.trace("Source threw an exception to another leg. Throwing exception for leg {} as well instead of returning EOF", legId);
                    throw new RuntimeException("Source threw an exception to another leg. Failing also this one, legId: " + legId);
                }
                return -1;
            } else
                throw new RuntimeException("Invalid read position:" + position + " expecting value between (" + (realPosition - (realPosition % buffer.length)) + " - " + realPosition + ")");
        } else if (position < bufferStartPosition)
            throw new RuntimeException("Invalid read position:" + position + " expecting value between (" + (realPosition - (realPosition % buffer.length)) + " - " + realPosition + ")");

        // Safe int cast: the checks above keep the offset below the buffer length.
        int startByte = (int) (position - bufferStartPosition);
        // Example: window 8192 to 12288, position 10000, length 4096: startByte 1808, newLength
        // min(4096, 2288) = 2288.
        int newLength = (int) Math.min(length, realPosition - position);
        log.trace("Leg {}: {}, {}, {}, {}, {}", legId,
                startByte, bytes.length, offset, length, newLength);
        // Snapshots for the error message, since another leg may reload the buffer meanwhile.
        long startBefore = bufferStartPosition;
        long realBefore = realPosition;
        try {
            System.arraycopy(buffer, startByte, bytes, offset, newLength);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException("Array Copy on Leg: " + legId + ": " + startByte + ", " + bytes.length + ", " + offset + ", " + length + ", " + newLength + ", " + position + "\nBuffer Before: " + startBefore + ", " + realBefore + "\nBuffer: " + buffer.length + ", " + bufferStartPosition + ", " + realPosition + ", " + endOfFile, e);
        }
        return newLength;
    }

    /**
     * @return true if at least one unblocked leg is able to progress in the stream
     */
    public boolean unblockedStreamExist() {
        for (ConcurrentBufferInputBinaryStreamLeg leg : legs) {
            // Removed legs leave null slots.
            if (leg != null && !leg.isClosed() && !leg.isEndOfBuffer())
                return true;
        }
        return false;
    }

    /**
     * Remove a leg from the legs table.
     *
     * @param leg Leg to remove
     */
    public void removeLeg(ConcurrentBufferInputBinaryStreamLeg leg) {
        // The slot is nulled rather than compacted, so leg ids stay equal to their array indices.
        legs[leg.getLegId()] = null;
    }

    public long getMainStreamPosition() {
        return realPosition;
    }

    /**
     * Close the source once the entire stream has been read.
     *
     * @throws IOException on error
     */
    @Override
    public void close() throws IOException {
        // The source is closed only when fully read; otherwise it is left open.
        if (endOfFile) {
            try {
                IOUtils.closeQuietly(source);
            } catch (Exception e) {
                // ignore quietly
            }
        }
        synchronized (this) {
            for (ConcurrentBufferInputBinaryStreamLeg leg : legs) {
                if (leg != null && !leg.isClosed()) {
                    break;
                }
            }
        }

    }

    public String getSha1() {
        // Checksums are available only once the whole stream has been read.
        if (endOfFile) {
            return source.getSha1();
        }
        throw new IllegalStateException("Sha1 info is only available after successful read of the entire stream");
    }

    public String getSha2() {
        if (endOfFile) {
            return source.getSha2();
        }
        throw new IllegalStateException("Sha2 info is only available after successful read of the entire stream");
    }

    public String getMd5() {
        if (endOfFile) {
            return source.getMd5();
        }
        throw new IllegalStateException("Md5 info is only available after successful read of the entire stream");
    }

    public BinaryElement getBinaryElement() {
        if (endOfFile) {
            return source.getBinaryElement();
        }
        throw new IllegalStateException("Binary info is only available after successful read of the entire stream");
    }

    public Map<String, String> getHeaders() {
        // Unlike getBinaryElement, this is not guarded by endOfFile.
        return source.getBinaryElement().getHeaders();
    }

    public long getTotalBytesRead() {
        // Reports the source's length, not the position reached in the buffer.
        return source.getLength();
    }


}
