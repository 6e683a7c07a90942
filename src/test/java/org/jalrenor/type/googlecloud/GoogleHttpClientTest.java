/*
 * Tests GoogleHttpClient, which combines a Storage from the local GCS server with a pooled Apache
 * HTTP client, against the bucket shared with GoogleSdkClientTest. The tests upload a file and a
 * stream, read a range, and check which exceptions surface for a bad checksum, a missing object
 * and an out-of-range start. They also count requests against a local server that always answers
 * 503, read pool metrics while a stream is open, and use the client after close. BUCKET, BYTES and
 * read are reused from GoogleSdkClientTest.
 */
package org.jalrenor.type.googlecloud;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.LocalGcs;
import org.jalrenor.LocalGcsServer;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider.ParsedRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jalrenor.type.googlecloud.GoogleSdkClientTest.BUCKET;
import static org.jalrenor.type.googlecloud.GoogleSdkClientTest.BYTES;
import static org.jalrenor.type.googlecloud.GoogleSdkClientTest.read;
import static org.junit.jupiter.api.Assertions.*;

class GoogleHttpClientTest {
    private final Storage storage = LocalGcsServer.storage();
    /**
     * The pool is kept as a field so the metrics test can compare against its own getMaxTotal.
     */
    private final PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
    /**
     * "gcp-1" reappears as the provider label in the metrics. With the arguments 0 and 2, a server
     * answering 503 receives three requests in the retry test.
     */
    private final GoogleHttpClient client = new GoogleHttpClient(storage,
            new CloseableHttpClientDecorator(HttpClients.custom().setConnectionManager(pool).build(), pool),
            BUCKET, 60, "gcp-1", 0, 2, false, null);

    @Test
    void addFileOverSignedUrl(@TempDir Path dir) throws IOException {
        File file = Files.write(dir.resolve("f"), BYTES).toFile();
        // The expected checksum is the hex MD5 of the content, and ARCHIVE is the requested
        // storage class.
        client.addFile(file, "http/file", DigestUtils.md5Hex(BYTES), StorageClass.ARCHIVE);
        Blob blob = storage.get(BUCKET, "http/file");
        assertArrayEquals(BYTES, blob.getContent());
        assertEquals(StorageClass.ARCHIVE, blob.getStorageClass());
        // An MD5 taken of "x" does not match the file, so the upload fails with
        // BinaryStorageException.
        assertThrows(BinaryStorageException.class, () -> client.addFile(file, "http/bad", DigestUtils.md5Hex("x"), null));
    }

    @Test
    void addStreamThenGetStream() throws IOException {
        // addStream returns the hex MD5 of what it stored.
        assertEquals(DigestUtils.md5Hex(BYTES), client.addStream(new ByteArrayInputStream(BYTES), "http/o"));
        assertArrayEquals(BYTES, storage.readAllBytes(BUCKET, "http/o"));
        // ParsedRange(2, 3L) is start 2 and three bytes, so offsets 2 to 4 of "0123456789" give
        // "234".
        assertArrayEquals("234".getBytes(), read(client.getStream("http/o", new ParsedRange(2, 3L))));
        assertThrows(BinaryNotFoundException.class, () -> client.getStream("http/missing", null));
        // A start of 10 is past the last byte of the 10-byte object. This client reports it as
        // BinaryStorageException, where the SDK client throws IOException.
        assertThrows(BinaryStorageException.class, () -> client.getStream("http/o", new ParsedRange(BYTES.length, null)));
    }

    @Test
    void serverErrorsAreRetriedUntilMaxRetries() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the OS pick a free port, read back through getAddress.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try (var httpClient = HttpClients.createDefault()) {
            GoogleHttpClient retrying = new GoogleHttpClient(LocalGcs.storage("127.0.0.1:" + failing.getAddress().getPort()),
                    httpClient, BUCKET, 60, "gcp-1", 0, 2, false, null);
            assertThrows(BinaryStorageException.class, () -> retrying.getStream("http/o", null));
            // One first request plus two retries gives 3.
            assertEquals(3, requests.get());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void metricsShowThePool() throws IOException {
        client.addStream(new ByteArrayInputStream(BYTES), "http/metrics");
        Map<String, String> labels = Map.of("pool", "gcp_pool", "provider", "gcp-1");
        // While the stream is open it holds one leased connection. Closing it through
        // try-with-resources gives the connection back.
        try (InputStream ignored = client.getStream("http/metrics", null)) {
            assertTrue(client.getMetrics().contains(new Metric("http_pool_leased_connections", labels, 1)));
        }
        // The max metric carries the same pool and provider labels and mirrors the pool's own
        // limit.
        assertTrue(client.getMetrics().contains(new Metric("http_pool_max_connections", labels, pool.getMaxTotal())));
    }

    @Test
    void closeShutsThePool() {
        client.close();
        // After close the pool is shut, so a new request fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.getStream("http/o", null));
    }
}
