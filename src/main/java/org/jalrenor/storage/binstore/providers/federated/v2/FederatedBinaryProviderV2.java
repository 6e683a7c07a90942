/*
 * Backs a federated repository by fetching binaries from other federation members and importing
 * them into the next provider. For each repository key, member providers are built from the
 * federation client's getRemotes reply and held in a Caffeine cache until the token lifetime
 * expires. handleTask runs an import on an executor, reports IN_PROGRESS periodically while it
 * runs, then reports a final status. Reads served by a member through the overridden
 * getStreamFromRemote also insert a task into the federation client, so the binary is later
 * imported locally. initialize must run first, because it sets up the executors, the stream
 * handler and the remotes cache.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.annotations.VisibleForTesting;

import io.grpc.StatusRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.rtfs.ArtifactoryFederationClient;
import org.jalrenor.rtfs.module.binariesTasks.RemotesInfo;
import org.jalrenor.rtfs.module.binariesTasks.STATUS;
import org.jalrenor.rtfs.module.binariesTasks.Task;
import org.jalrenor.rtfs.module.binariesTasks.Tasks;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderMetaDataFiller;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientException;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientInternalException;
import org.jalrenor.storage.binstore.ifc.ArtificialInputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.FederatedTaskHandler;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.common.FederationTaskModel;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.springframework.http.HttpStatus;

@Slf4j
@BinaryProviderClassInfo(nativeName = "federated-repo-v2")
public class FederatedBinaryProviderV2 extends FederatedBinaryProviderBase implements FederatedTaskHandler {
    /**
     * Directory under baseDataDir for temp files; in multi-tenant mode a subdirectory named after
     * the tenant id is added below it.
     */
    public static final String TEMP_DIR_NAME = "federated_cache";
    /**
     * Keyed by repository key. The loader calls populateRemotes, which returns a list or throws,
     * so runtime exceptions from it surface at get.
     */
    private LoadingCache<String, List<BinaryProviderBase>> remotesPerRepoKey;
    private BinaryStoreExecutor taskExecutorService;
    private BinaryStoreExecutor updateStatusSchedulerService;
    /**
     * Used as both the initial delay and the period of the IN_PROGRESS report.
     */
    private int updateStatusPeriodMinutes;

    @Override
    public void initialize() {
        super.initialize();
        updateStatusPeriodMinutes = getIntParam("updateStatusPeriodMinutes");
        long parallelDownloadWindowInMillis = getLongParam("parallelDownloadWindowInMillis");
        int tokenExpirationSeconds = getIntParam("tokenExpirationSeconds");
        File tempDir;
        if (isSingleTenant()) {
            tempDir = ensureTempDirExists(Paths.get(getParam("baseDataDir"), TEMP_DIR_NAME).toFile());
        } else {
            tempDir = ensureTempDirExists(Paths.get(getParam("baseDataDir"), TEMP_DIR_NAME, storageTenantProperties.tenantId()).toFile());
        }
        taskExecutorService = getCallbackService().getBinaryStoreContext().getFederatedTaskExecutorService();
        updateStatusSchedulerService = getCallbackService().getBinaryStoreContext().getUpdateFederatedStatusSchedulerService();
        // concurrentCacheV2 picks the read-while-write handler; both handlers get the same window,
        // trace id source, temp directory, provider and metrics.
        if (getBooleanParam("concurrentCacheV2")) {
            inputStreamHandler = new FederatedReadInputStreamHandlerV2RwW(
                    parallelDownloadWindowInMillis,
                    this::getContextTracingId,
                    tempDir,
                    this,
                    storageMetricRegistry);
        } else {
            inputStreamHandler = new FederatedReadInputStreamHandlerV2(
                    parallelDownloadWindowInMillis,
                    this::getContextTracingId,
                    tempDir,
                    this,
                    storageMetricRegistry);
        }
        // Entries expire tokenExpirationSeconds after they are loaded, so member providers and
        // their tokens are rebuilt from a fresh getRemotes call.
        remotesPerRepoKey = Caffeine.newBuilder().expireAfterWrite(tokenExpirationSeconds, TimeUnit.SECONDS)
                .build(repoKey -> populateRemotes(Task.newBuilder().setRepoKey(repoKey).build()));
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException, BinaryStorageException, BinaryRejectedException {
        // Artificial streams are not stored; the element is built from the stream's own checksums
        // and length, and the next provider is not called.
        if (binaryStream instanceof ArtificialInputStream) {
            return new BinaryElementImpl(binaryStream.getSha1(), binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength());
        }
        return next().addStream(binaryStream);
    }

    @Override
    public void handleTask(FederationTaskModel task) {
        try {
            taskExecutorService.submit(() -> {
                // With a period of 5 the first IN_PROGRESS report goes out at 5 minutes and then
                // every 5 minutes until the import ends.
                ScheduledFuture<?> scheduledFuture = updateStatusSchedulerService.scheduleAtFixedRate(() -> updateStatus(task, STATUS.IN_PROGRESS), updateStatusPeriodMinutes, updateStatusPeriodMinutes, TimeUnit.MINUTES);
                try {
                    handleTaskInternal(task);
                } finally {
                    // Cancelled in finally, so reports stop even when handleTaskInternal throws;
                    // passing true interrupts a report already in progress.
                    scheduledFuture.cancel(true);
                }
            });
        } catch (RejectedExecutionException e) {
            log.debug("Too many requests, Slow down. sha1: {}", task.sha1());
            // A full executor is reported to the caller as HTTP 429, and the task is not run.
            throw new FederationClientException("Too many requests, Slow down", HttpStatus.TOO_MANY_REQUESTS);
        }
    }

    @VisibleForTesting
    void handleTaskInternal(FederationTaskModel task) {
        log.debug("Starting to work on federated task with sha1: {}", task.sha1());
        // The request carries the task's repository key, which getRemotes uses as its cache key.
        // It also carries the origin URL when there is one, which getRemotes uses to order the
        // members.
        BinaryElementRequestImpl binaryElementRequest = prepareBinaryElementRequest(task);
        // A binary already held locally is marked SUCCESS without contacting any member.
        if (existsLocally(binaryElementRequest).exists()) {
            log.debug("Binary with sha1: {} already exists in the local binary provider", task.sha1());
            updateStatus(task, STATUS.SUCCESS);
        } else {
            try (InputStream in = runTaskOnRemotes(binaryElementRequest,
                    (binaryProvider, request) -> super.getStreamFromRemote(binaryProvider, request), true, "task")) {
                if (in == null) {
                    updateStatus(task, STATUS.FAILED);
                } else {
                    // Stored through addStream, so the bytes end up in the next provider.
                    saveBinaryStreamLocally(task, in);
                    updateStatus(task, STATUS.SUCCESS);
                }
            } catch (BinaryStorageException | IOException e) {
                updateStatus(task, STATUS.FAILED);
            } catch (BinaryNotFoundException e) {
                ExceptionLogUtils.debugOrWarn(log, "Binary not found in remotes, updating federation status", e);
                updateStatus(task, STATUS.NOT_FOUND);
            } catch (FederationClientInternalException e) {
                // Carries the status chosen in populateRemotes, for example NOT_RELEVANT when the
                // client lists no members or FAILED when the getRemotes call fails. Other runtime
                // exceptions, such as FederationClientException when the client is not connected,
                // leave without a final status update.
                updateStatus(task, e.getStatusCode());
            }
        }
        log.debug("Finished to work on federated task with sha1: {}", task.sha1());
    }

    @Override
    protected InputStream getReaderInputStreamWrapper(InputStream stream, BinaryElementRequest request) {
        // Reader streams are returned unchanged.
        log.debug("Skipping wrapping reader stream for request: {}", request.getSha1());
        return stream;
    }

    @Override
    public InputStream getStreamFromRemote(BinaryProviderBase binaryProvider, BinaryElementRequest request) {
        InputStream stream = super.getStreamFromRemote(binaryProvider, request);
        // Only a stream that was actually found leads to a task insert.
        if (stream != null) {
            // The request's headers map is read without a null check here.
            String repoKey = request.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
            try {
                getFederationClient().insertTasks(Tasks.newBuilder()
                        .addAllTasks(List.of(Task.newBuilder()
                                .setSha1(request.getSha1())
                                .setRepoKey(repoKey)
                                .build()))
                        .build());
            } catch (Exception e) {
                // An insert failure is only logged; the caller still gets the stream.
                ExceptionLogUtils.debugOrError(log, "Failed to insert task to federation client", e);
            }
        }
        return stream;
    }

    @Override
    protected InputStream getStreamFromOriginMirror(BinaryElementRequest request, Map<String, String> headers, boolean isConcurrentDownload) {
        try {
            // A locally stored binary is served without asking the federation client for members.
            if (next().exists(request).exists()) {
                return modifyRequestAndGetStream(request, headers);
            }
            // The lookup is by sha1 alone, not through the per-repository cache, so every call
            // asks the federation client.
            List<BinaryProviderBase> remotes = populateRemotes(Task.newBuilder().setSha1(request.getSha1()).build());
            if (!remotes.isEmpty()) {
                String origin = remotes.get(0).getParam("localRepoKey");
                // The first member's localRepoKey is written as the repository key header, so the
                // later member lookup uses the origin repository's key.
                request.getHeaders().put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), origin);
                InputStream originStream;
                // Concurrent downloads go through the cache handler. Otherwise members are tried
                // directly with the overriding getStreamFromRemote, which also inserts a task when
                // it finds a stream.
                if (isConcurrentDownload) {
                    originStream = getStreamFromCache(request);
                } else {
                    originStream = runTaskOnRemotes(request, this::getStreamFromRemote, "on_demand");
                }
                if (originStream != null) {
                    return originStream;
                }
                log.trace("unable to find stream on origin repository {}", origin);
            } else {
                log.trace("unable to find tasks for sha1 {}", request.getSha1());
            }
            // Null means either no members were found for the sha1 or none of them returned a
            // stream.
            return null;
        } catch (FederationClientException | IllegalStateException e) {
            ExceptionLogUtils.debugOrWarn(log, "Federation client is not connected yet", e);
            throw new FederationClientException("Federation client is not connected yet", HttpStatus.SERVICE_UNAVAILABLE);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "artificial binary retrieval failure", e);
            throw new BinaryNotFoundException(String.format("Couldn't find associated binary task with sha1 %s ", request.getSha1()), e);
        }
    }

    @Override
    public List<BinaryProviderBase> getRemotes(BinaryElementRequest request) {
        log.debug("Getting remotes for request: {}", request.getSha1());
        List<BinaryProviderBase> remotes = remotesPerRepoKey.get(request.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()));
        String originUrl = request.getHeaders().get(BinaryElementHeaders.INTERNAL_ORIGIN_URL.getHeaderName());
        if (originUrl != null) {
            // The list is copied before sorting so that the cached list keeps its order.
            remotes = new ArrayList<>(remotes);
            // Moves the member whose remoteUrl equals the origin URL to the front; List.sort is
            // stable, so the rest keep their order. For example, [A, B, C] with origin B becomes
            // [B, A, C].
            remotes.sort((o1, o2) -> {
                if (o1.getParam("remoteUrl").equals(originUrl)) {
                    return -1;
                } else if (o2.getParam("remoteUrl").equals(originUrl)) {
                    return 1;
                }
                return 0;
            });
        }
        return remotes;
    }

    @VisibleForTesting
    List<BinaryProviderBase> populateRemotes(Task task) {
        // Set on each failure path and carried by the exception thrown at the end.
        STATUS statusCode;
        try {
            RemotesInfo remotes = getFederationClient().getRemotes(task);
            if(remotes == null) {
                log.warn("Got null from get remotes operation");
                statusCode = STATUS.FAILED;
            } else {
                String repoKey = remotes.getRepoKey();
                Map<String,String> urlsToTokensMap = remotes.getUrlsToTokensMap();
                log.debug("Got {} remotes from federation client for repo {}", urlsToTokensMap.size(), repoKey);
                if (!urlsToTokensMap.isEmpty()) {
                    List<BinaryProviderBase> providerBaseList = new ArrayList<>();
                    // One provider is built per member URL, each with that member's own token.
                    for (Map.Entry<String, String> member : urlsToTokensMap.entrySet()) {
                        ProviderMetaData metadata = generateRemoteBinaryProviderMetaData(member.getKey(), repoKey, member.getValue());
                        providerBaseList.add(BinaryProviderFactory.buildProvider(metadata, getCallbackService(), storageMetricRegistryFactory, storageTenantProperties));
                    }
                    return providerBaseList;
                } else {
                    log.debug("No remotes found in federation client response for repo {}", repoKey);
                    // A repository with no other members is reported as NOT_RELEVANT rather than
                    // FAILED.
                    statusCode = STATUS.NOT_RELEVANT;
                }
            }
        } catch (StatusRuntimeException e) {
            ExceptionLogUtils.debugOrWarn(log, "Error while getting remotes from client", e);
            statusCode = STATUS.FAILED;
        } catch (IllegalStateException e) {
            ExceptionLogUtils.debugOrWarn(log, "Federation client is not connected yet", e);
            // A missing client becomes HTTP 503 instead of a task status.
            throw new FederationClientException("Federation client is not connected yet", HttpStatus.SERVICE_UNAVAILABLE);
        }
        // Reached only on the null-reply, empty-map and gRPC-error paths, since success returns
        // earlier.
        throw new FederationClientInternalException("Error while getting remotes from client", statusCode);
    }

    ProviderMetaData generateRemoteBinaryProviderMetaData(String memberUrl, String repoKey, String token) {
        // The member URL serves as the provider id, and the type federated-remote-v2 picks the
        // provider implementation.
        ProviderMetaData providerMetaData = new ProviderMetaData(memberUrl, "federated-remote-v2");
        providerMetaData.addParam(new Param("remoteUrl", memberUrl));
        providerMetaData.addParam(new Param("localRepoKey", repoKey));
        providerMetaData.addParam(new Param("token", token));
        // Token lifetime for member providers comes from this provider's
        // remoteProviderTokenTTLSecs parameter.
        providerMetaData.addParam(new Param("tokenTTLSecs", String.valueOf(getIntParam("remoteProviderTokenTTLSecs"))));
        providerMetaData.addProperty(new Property("remoteMemberRedirect", String.valueOf(remoteMemberRedirect)));
        addSharedRemoteParams(providerMetaData);
        // Shared remote parameters are added first, then the metadata is filled in from the binary
        // provider config.
        BinaryProviderMetaDataFiller.fillMetaData(providerMetaData, getCallbackService().getBinaryProviderConfig());
        return providerMetaData;
    }

    private void updateStatus(FederationTaskModel task, STATUS status) throws IllegalStateException {
        log.debug("updating status {} for task id: {}, sha1: {}", status, task.taskId(), task.sha1());
        // Only the task id and the status are sent.
        getFederationClient().updateTask(Task.newBuilder().setTaskId(task.taskId()).setStatus(status).build());
        log.debug("finished updating status {} for task id: {}, sha1: {}", status, task.taskId(), task.sha1());
    }

    @VisibleForTesting
    ArtifactoryFederationClient getFederationClient() {
        // Looked up on every call, so a client that connects later is picked up without
        // reinitializing.
        BinaryStoreConfigService configService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
        ArtifactoryFederationClient client = configService.getFederationClient();
        if (client == null) {
            throw new IllegalStateException("Federation client is not connected yet");
        }
        return client;
    }

    private void saveBinaryStreamLocally(FederationTaskModel task, InputStream in) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), task.repoKey());
        // The task's repository key travels with the stream into addStream, which passes it to the
        // next provider unless it is an ArtificialInputStream.
        BinaryStream binaryStream = new PostProcessChecksumBinaryStream(in, headers);
        addStream(binaryStream);
        log.debug("Binary with sha1: {} was successfully imported to the local binary provider", task.sha1());
    }

    private BinaryElementRequestImpl prepareBinaryElementRequest(FederationTaskModel task) {
        BinaryElementRequestImpl binaryElementRequest = new BinaryElementRequestImpl(task.sha1());
        binaryElementRequest.addHeader(BinaryElementHeaders.REPOSITORY_KEY, task.repoKey());
        // The origin URL header is added only when the task has one, so getRemotes leaves the
        // member order alone otherwise.
        if (task.originUrl() != null) {
            binaryElementRequest.addHeader(BinaryElementHeaders.INTERNAL_ORIGIN_URL, task.originUrl());
        }
        return binaryElementRequest;
    }

    @Override
    public void contextCreated() {
    }

    @Override
    public void contextDestroyed() {
        log.debug("Shutting down federated v2 executor services");
        // Stops both executors obtained from the context in initialize.
        List.of(taskExecutorService,
                updateStatusSchedulerService)
                .forEach(BinaryStoreExecutor::shutdownNow);
    }
}
