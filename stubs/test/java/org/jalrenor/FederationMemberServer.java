// Stands in for a federation member: serves the binaries it holds, by repo key and sha1, over HTTP on 127.0.0.1 to callers with its token.
package org.jalrenor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FederationMemberServer implements Closeable {
    private static final String PATH = "/binaries/";
    private final HttpServer server;
    private final String token;
    private final Map<String, byte[]> binaries = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public FederationMemberServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String repoKey, String sha1, byte[] content) {
        binaries.put(repoKey + "/" + sha1, content);
    }

    /**
     * The count of binary requests answered so far.
     */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        byte[] content = binaries.get(exchange.getRequestURI().getPath().substring(PATH.length()));
        boolean authorized = ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = !authorized ? 401 : content == null ? 404 : 200;
        exchange.sendResponseHeaders(status, status == 200 ? content.length : -1);
        if (status == 200) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
