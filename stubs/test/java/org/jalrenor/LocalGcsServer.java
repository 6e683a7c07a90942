// Stand-in for the Google Cloud Storage XML endpoint that serves signed-URL PUTs and GETs.
package org.jalrenor;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;

import lombok.experimental.UtilityClass;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * An HTTP server on 127.0.0.1 for the run, on the store of {@link LocalGcs}. Paths are
 * /bucket/object; the signature in the query is not checked. PUT stores the body (400 when a
 * Content-MD5 header does not match it) with the x-goog-storage-class header's class and answers
 * the MD5 in x-goog-hash; GET answers the object, or the bytes of a Range (206), 404 when missing
 * and 416 when the range starts past the end.
 */
@UtilityClass
public class LocalGcsServer {
    private static String hostAndPort;
    private static Storage storage;

    public synchronized String hostAndPort() {
        if (hostAndPort == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", LocalGcsServer::handle);
                server.start();
                hostAndPort = "127.0.0.1:" + server.getAddress().getPort();
                storage = LocalGcs.storage(hostAndPort);
            } catch (IOException e) {
                throw new IllegalStateException("The storage stand-in did not start", e);
            }
        }
        return hostAndPort;
    }

    /**
     * A Storage on the shared store whose signed URLs point to this server.
     */
    public Storage storage() {
        return LocalGcs.storage(hostAndPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            if (exchange.getRequestMethod().equals("PUT")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String md5 = Base64.getEncoder().encodeToString(DigestUtils.md5(body));
                String expectedMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
                if (expectedMd5 != null && !expectedMd5.equals(md5)) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                String storageClass = exchange.getRequestHeaders().getFirst("x-goog-storage-class");
                BlobInfo.Builder blobInfo = BlobInfo.newBuilder(path[0], path[1]);
                if (storageClass != null) {
                    blobInfo.setStorageClass(StorageClass.valueOf(storageClass));
                }
                Blob blob = storage.create(blobInfo.build(), body);
                exchange.getResponseHeaders().add("x-goog-hash", "md5=" + blob.getMd5());
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            Blob blob = storage.get(path[0], path[1]);
            if (blob == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] content = blob.getContent();
            String range = exchange.getRequestHeaders().getFirst("Range");
            int status = 200;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                long start = Long.parseLong(bounds[0]);
                if (start >= content.length) {
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                long end = bounds[1].isEmpty() ? content.length - 1 : Math.min(Long.parseLong(bounds[1]), content.length - 1);
                exchange.getResponseHeaders().add("Content-Range", "bytes %d-%d/%d".formatted(start, end, content.length));
                content = Arrays.copyOfRange(content, (int) start, (int) end + 1);
                status = 206;
            }
            exchange.sendResponseHeaders(status, content.length);
            exchange.getResponseBody().write(content);
        }
    }
}
