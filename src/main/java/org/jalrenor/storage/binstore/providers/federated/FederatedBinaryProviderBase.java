package org.jalrenor.storage.binstore.providers.federated;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.multi.AbstractInputStreamHandlerRwW;
import org.jalrenor.storage.binstore.multi.InputStreamHandlerKey;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * A provider that reads binaries it lacks from the members of a federation, each reached through a
 * remote provider (see {@link #getRemotes}).
 */
@Slf4j
public abstract class FederatedBinaryProviderBase extends BinaryProviderBase {
    /**
     * The params of this provider that the remote providers read.
     */
    private static final List<String> SHARED_REMOTE_PARAMS = List.of("connectionTimeoutMillis", "socketTimeoutMillis");

    protected AbstractInputStreamHandlerRwW inputStreamHandler;
    protected boolean remoteMemberRedirect;

    @Override
    public void initialize() {
        super.initialize();
        remoteMemberRedirect = getBooleanParam("remoteMemberRedirect");
    }

    /**
     * The remote providers of the request's members, in the order to try them.
     */
    public abstract List<BinaryProviderBase> getRemotes(BinaryElementRequest request);

    protected abstract InputStream getStreamFromOriginMirror(BinaryElementRequest request, Map<String, String> headers,
                                                             boolean isConcurrentDownload);

    protected abstract InputStream getReaderInputStreamWrapper(InputStream stream, BinaryElementRequest request);

    /**
     * With the "concurrentDownload" param, reads of one binary share a download through the
     * input stream handler.
     */
    @Override
    public InputStream getStream(BinaryElementRequest request) {
        InputStream stream = getStreamFromOriginMirror(request, request.getHeaders(), getBooleanParam("concurrentDownload"));
        return getReaderInputStreamWrapper(stream, request);
    }

    public BinaryElement existsLocally(BinaryElementRequest request) {
        return next().exists(request);
    }

    public InputStream getStreamFromRemote(BinaryProviderBase binaryProvider, BinaryElementRequest request) {
        return binaryProvider.getStream(request);
    }

    public <T> T runTaskOnRemotes(BinaryElementRequest request, BiFunction<BinaryProviderBase, BinaryElementRequest, T> task,
                                  String operationName) {
        return runTaskOnRemotes(request, task, false, operationName);
    }

    /**
     * Runs the task on the remotes in order; the first non-null result wins and a failing remote is
     * skipped. When none gives a result: null, or BinaryNotFoundException if throwIfNotFound.
     */
    public <T> T runTaskOnRemotes(BinaryElementRequest request, BiFunction<BinaryProviderBase, BinaryElementRequest, T> task,
                                  boolean throwIfNotFound, String operationName) {
        for (BinaryProviderBase remote : getRemotes(request)) {
            try {
                T result = task.apply(remote, request);
                if (result != null) {
                    return result;
                }
            } catch (RuntimeException e) {
                ExceptionLogUtils.debugOrWarn(log, "Failed " + operationName + " of " + request.getSha1() + " on remote "
                        + remote.getParam("remoteUrl"), e);
            }
        }
        if (throwIfNotFound) {
            throw new BinaryNotFoundException("No remote holds binary " + request.getSha1() + " (" + operationName + ")");
        }
        return null;
    }

    public InputStream runTaskOnRemotesWithException(BinaryElementRequest request) {
        return runTaskOnRemotes(request, this::getStreamFromRemote, true, "read_while_write");
    }

    protected InputStream modifyRequestAndGetStream(BinaryElementRequest request, Map<String, String> headers) {
        request.getHeaders().putAll(headers);
        return next().getStream(request);
    }

    protected InputStream getStreamFromCache(BinaryElementRequest request) throws IOException {
        return inputStreamHandler.getStream(new InputStreamHandlerKey(request));
    }

    protected void addSharedRemoteParams(ProviderMetaData metaData) {
        SHARED_REMOTE_PARAMS.stream()
                .filter(name -> getParam(name) != null)
                .forEach(name -> metaData.addParam(new Param(name, getParam(name))));
    }
}
