/*
 * Checks a stream that reads one source once and hands the same bytes to several legs, each read
 * on its own executor thread. Each test builds the stream over a PostProcessChecksumBinaryStream
 * source, with a buffer size, a wait value, a leg count and the executor. It then reads legs as
 * futures through readLegs or by submitting them directly, and checks what they return. The
 * executor is created per test instance and stopped after each test, so a stuck leg cannot outlive
 * its test.
 */
package org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.providers.exception.ConcurrentBufferInputStreamException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConcurrentBufferInputBinaryProviderStreamTest {
    private static final int BUFFER = 1024;
    /**
     * Four full buffers plus 100 bytes (4 * 1024 + 100 = 4196), so the last chunk of the source is
     * only partly filled.
     */
    private final byte[] data = new byte[BUFFER * 4 + 100];
    /**
     * Three threads let all three legs of a stream read at the same time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    ConcurrentBufferInputBinaryProviderStreamTest() {
        // A fixed seed of 7 gives the same bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(data);
    }

    @AfterEach
    void shutdown() {
        // shutdownNow interrupts any leg still running after a failed or timed-out assertion.
        executor.shutdownNow();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void everyLegReadsTheWholeSourceReadOnce(boolean withContentLength) throws Exception {
        AtomicLong sourceBytes = new AtomicLong();
        // Counts what the source hands out through its bulk read, to prove it is read only once
        // for all legs.
        InputStream counting = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                int read = super.read(b, off, len);
                // Math.max drops the -1 returned at end of stream, so only real bytes are counted.
                sourceBytes.addAndGet(Math.max(read, 0));
                return read;
            }
        };
        // "" + data.length gives the header value "4196".
        Map<String, String> headers = withContentLength ? Map.of("Content-Length", "" + data.length) : Map.of();
        var stream = new ConcurrentBufferInputBinaryProviderStream(
                new PostProcessChecksumBinaryStream(counting, headers), BUFFER, 5000, 3, executor);
        // Before any leg has read, neither the checksum nor the binary element is available, and
        // both calls throw.
        assertThrows(IllegalStateException.class, stream::getSha1);
        assertThrows(IllegalStateException.class, stream::getBinaryElement);

        // The 5 second limit turns a deadlock between legs into a test failure instead of a hang.
        for (Future<byte[]> leg : readLegs(stream)) {
            assertArrayEquals(data, leg.get(5, TimeUnit.SECONDS));
        }
        // Three legs each got 4196 bytes, yet the source gave out 4196 in total, not 3 * 4196.
        assertEquals(data.length, sourceBytes.get());
        assertEquals(data.length, stream.getMainStreamPosition());
        // Known before close: with a Content-Length the source's end is never read.
        assertEquals(DigestUtils.sha1Hex(data), stream.getSha1());
        assertEquals(DigestUtils.sha256Hex(data), stream.getSha2());
        assertEquals(DigestUtils.md5Hex(data), stream.getMd5());
        assertTrue(stream.getBinaryElement().exists());
        assertEquals(data.length, stream.getBinaryElement().getLength());
        assertEquals(data.length, stream.getTotalBytesRead());
    }

    @Test
    void closedLegDoesNotHoldTheOthersBack() throws Exception {
        // A 60 second wait means the other legs would stall visibly if the closed leg were still
        // waited for.
        var stream = new ConcurrentBufferInputBinaryProviderStream(source(new ByteArrayInputStream(data)), BUFFER, 60_000, 3, executor);
        // Leg 1 is closed before anything is read.
        stream.getLegs()[1].close();
        Future<byte[]> first = executor.submit(stream.getLegs()[0]::readAllBytes);
        Future<byte[]> last = executor.submit(stream.getLegs()[2]::readAllBytes);
        assertArrayEquals(data, first.get(5, TimeUnit.SECONDS));
        assertArrayEquals(data, last.get(5, TimeUnit.SECONDS));
    }

    @Test
    void idleLegIsLeftBehindAfterTheWaitTimeout() throws Exception {
        // The wait value of 20 with two legs: leg 0 reads everything alone while leg 1 never
        // reads.
        var stream = new ConcurrentBufferInputBinaryProviderStream(source(new ByteArrayInputStream(data)), BUFFER, 20, 2, executor);
        assertArrayEquals(data, executor.submit(stream.getLegs()[0]::readAllBytes).get(5, TimeUnit.SECONDS));
        // Its window has been overwritten: it fails rather than read other bytes.
        assertThrows(RuntimeException.class, stream.getLegs()[1]::readAllBytes);
    }

    @Test
    void failingSourceFailsEveryLeg() throws Exception {
        // The source holds only the first 2048 bytes. Once they are used up, the next read throws
        // a single time, and later reads behave normally.
        InputStream failing = new ByteArrayInputStream(data, 0, BUFFER * 2) {
            private boolean failed;

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // available() reaches 0 only after all 2048 bytes have been consumed.
                if (available() == 0 && !failed) {
                    failed = true;
                    throw new IllegalStateException("connection reset");
                }
                return super.read(b, off, len);
            }
        };
        var stream = new ConcurrentBufferInputBinaryProviderStream(source(failing), BUFFER, 5000, 3, executor);
        List<Throwable> failures = new ArrayList<>();
        for (Future<byte[]> leg : readLegs(stream)) {
            // getCause unwraps the ExecutionException from the future to get the leg's own
            // failure.
            failures.add(assertThrows(ExecutionException.class, () -> leg.get(5, TimeUnit.SECONDS)).getCause());
        }
        // Exactly one leg reports the source failure as ConcurrentBufferInputStreamException, and
        // every leg still fails with some RuntimeException.
        assertEquals(1, failures.stream().filter(ConcurrentBufferInputStreamException.class::isInstance).count());
        assertTrue(failures.stream().allMatch(RuntimeException.class::isInstance), failures::toString);
    }

    /**
     * No headers, so the source carries no Content-Length.
     */
    private static PostProcessChecksumBinaryStream source(InputStream in) {
        return new PostProcessChecksumBinaryStream(in, Map.of());
    }

    private List<Future<byte[]>> readLegs(ConcurrentBufferInputBinaryProviderStream stream) {
        List<Future<byte[]>> legs = new ArrayList<>();
        for (ConcurrentBufferInputBinaryStreamLeg leg : stream.getLegs()) {
            // Submits on the executor the stream was built with, so legs run concurrently rather
            // than one after another.
            legs.add(stream.getExecutor().submit(leg::readAllBytes));
        }
        return legs;
    }
}
