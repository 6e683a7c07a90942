/*
 * Wraps a CloseableHttpClient and forwards execution, params, its connection manager and close to
 * it. It also holds a pooling connection manager given at construction, so callers can read that
 * pool, for instance through StorageHttpPoolMetricHelper.collect. The constructor does not check
 * that this pool is the one the delegate uses.
 */
package org.jalrenor.client.http;

import java.io.IOException;

import lombok.Getter;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP client that passes every request to another and keeps the connection pool that the
 * other one uses, so that the pool can be read.
 */
@SuppressWarnings("deprecation")
public class CloseableHttpClientDecorator extends CloseableHttpClient {
    private final CloseableHttpClient delegate;
    /**
     * Lombok generates getClientConnectionManager, which returns this pooling manager; the
     * overridden getConnectionManager below returns the delegate's own manager instead.
     */
    @Getter
    private final PoolingHttpClientConnectionManager clientConnectionManager;

    public CloseableHttpClientDecorator(CloseableHttpClient delegate, PoolingHttpClientConnectionManager clientConnectionManager) {
        this.delegate = delegate;
        this.clientConnectionManager = clientConnectionManager;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // The request runs through the delegate's public execute, so the delegate's own
        // configuration applies to it.
        return delegate.execute(target, request, context);
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    @Override
    public void close() throws IOException {
        // Only the delegate is closed here; this class makes no separate call on the stored
        // pooling manager.
        delegate.close();
    }
}
