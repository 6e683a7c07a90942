/*
 * Exercises the federated v2 binary provider against a local federation member server, with an
 * S3Proxy-backed v1 S3 provider as its next store. Each test registers the member as the only
 * remote of REPO, builds the provider through provider(), and then drives task handling or reads.
 * The checks cover task status, member request counts, inserted tasks, temp files and temp-folder
 * quota. The task executor and scheduler are handed to the provider's context, so tests can
 * inspect them, and tearDown shuts them and the member down after each test.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomUtils;
import org.jalrenor.FederationMemberServer;
import org.jalrenor.S3ProxySupport;
import org.jalrenor.rtfs.ArtifactoryFederationClient;
import org.jalrenor.rtfs.module.binariesTasks.STATUS;
import org.jalrenor.rtfs.module.binariesTasks.Task;
import org.jalrenor.rtfs.module.binariesTasks.Tasks;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.multi.InputStreamHandlerKey;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.providers.federated.v1.FederatedReadInputStreamHandlerRwW;
import org.jalrenor.storage.binstore.providers.federated.v1.LocalTaskData;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.common.BinaryStoreContext;
import org.jalrenor.storage.common.FederationTaskModel;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.HttpStatus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FederatedBinaryProviderV2Test {
    private static final String REPO = "repo";
    private static final String TOKEN = "member-token";
    @TempDir
    File baseDataDir;
    private final ArtifactoryFederationClient client = new ArtifactoryFederationClient();
    private final BinaryStoreConfigService configService = new BinaryStoreConfigService();
    private final BinaryStoreExecutorFactory executorFactory = new BinaryStoreExecutorFactory();
    /**
     * One running job plus one queued job fill this executor, which the 429 test relies on.
     */
    private final BinaryStoreExecutor taskExecutor = executorFactory.newFixedThreadPool(1, 1, "federated-task", true);
    private final BinaryStoreExecutor scheduler = executorFactory.newFixedThreadPool(1, "federated-status", true);
    private FederationMemberServer member;
    private FederatedBinaryProviderV2 provider;

    @BeforeEach
    void setUp() throws IOException {
        // A new member server per test, so its stored binaries and its request count belong to
        // this test alone.
        member = new FederationMemberServer(TOKEN);
        configService.setFederationClient(client);
        // The member is the only remote of REPO and is reached with the shared token.
        client.putRemotes(REPO, Map.of(member.url(), TOKEN));
    }

    @AfterEach
    void tearDown() {
        member.close();
        taskExecutor.shutdownNow();
        scheduler.shutdownNow();
        // provider stays null when a test never calls provider(), because each test runs on a new
        // instance.
        if (provider != null) {
            provider.next().contextDestroyed();
        }
    }

    /**
     * Builds the provider with short timeouts and periods plus any extra name and value pairs. The
     * result is also kept in the field so tearDown can reach it.
     */
    private FederatedBinaryProviderV2 provider(String... extraParams) {
        ProviderMetaData metaData = new ProviderMetaData("federated", "federated-repo-v2");
        List<String> params = new ArrayList<>(List.of("baseDataDir", baseDataDir.getPath(), "updateStatusPeriodMinutes", "1",
                "parallelDownloadWindowInMillis", "5000", "tokenExpirationSeconds", "60", "remoteProviderTokenTTLSecs", "60",
                "socketTimeoutMillis", "5000"));
        params.addAll(List.of(extraParams));
        for (int i = 0; i < params.size(); i += 2) {
            metaData.addParam(new Param(params.get(i), params.get(i + 1)));
        }
        // The next store always uses bucket "federated" on the one S3Proxy shared by the run, so
        // binaries stored by one test stay visible to later ones.
        metaData.setNext(S3ProxySupport.s3MetaData("v1", "federated", Map.of()));
        // The context carries this test's executors and config service. handleTask and the status
        // updates therefore run on them and see the client set in setUp.
        provider = S3ProxySupport.build(metaData, new BinaryProviderCallbackService(new BinaryProviderConfig(Map.of()),
                new BinaryStoreContext(executorFactory, taskExecutor, scheduler, configService)));
        return provider;
    }

    /**
     * Stores content under its SHA-1 in REPO, the same key the provider asks the member for.
     */
    private String memberHolds(byte[] content) {
        String sha1 = DigestUtils.sha1Hex(content);
        member.put(REPO, sha1, content);
        return sha1;
    }

    /**
     * Writes through the provider itself, so later reads find the binary without the member.
     */
    private String storeLocally(byte[] content) throws IOException {
        provider.addStream(new PostProcessChecksumBinaryStream(new ByteArrayInputStream(content), new HashMap<>()));
        return DigestUtils.sha1Hex(content);
    }

    private void insertTask(String sha1) {
        client.insertTasks(Tasks.newBuilder().addAllTasks(List.of(Task.newBuilder().setSha1(sha1).setRepoKey(REPO).build())).build());
    }

    /**
     * The outcome reaches the client asynchronously, so this waits for a status to appear for
     * taskId before returning it.
     */
    private STATUS handle(String taskId, String sha1, String repoKey) {
        provider.handleTask(new FederationTaskModel(taskId, sha1, repoKey, null));
        await(() -> client.getTaskStatus(taskId) != null);
        return client.getTaskStatus(taskId);
    }

    /**
     * Polls every 10 ms and fails the test once 5 seconds have passed.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            LockSupport.parkNanos(10_000_000);
        }
    }

    private static long quota(BinaryStoreTempFolderType type) {
        return TmpFileHelper.getQuotaTracker().getAllocatedBytes(type);
    }

    @Test
    void handleTaskImportsWhatAMemberHolds() throws IOException {
        byte[] content = RandomUtils.insecure().randomBytes(3000);
        String sha1 = memberHolds(content);
        provider();
        assertEquals(STATUS.SUCCESS, handle("import", sha1, REPO));
        // SUCCESS alone is not enough: the next provider must then return exactly the member's
        // bytes.
        try (InputStream in = provider.next().getStream(new BinaryElementRequestImpl(sha1))) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    void handleTaskReportsStoredMissingAndMemberlessBinaries() throws IOException {
        provider();
        String stored = storeLocally("stored".getBytes());
        assertEquals(STATUS.SUCCESS, handle("stored", stored, REPO));
        // An already stored binary is answered without contacting the member.
        assertEquals(0, member.requests());
        String missing = DigestUtils.sha1Hex("missing");
        assertEquals(STATUS.NOT_FOUND, handle("missing", missing, REPO));
        // The same missing SHA-1 under a repo with no remotes gives NOT_RELEVANT instead of
        // NOT_FOUND.
        assertEquals(STATUS.NOT_RELEVANT, handle("memberless", missing, "other-repo"));
    }

    @Test
    void handleTaskOnFullExecutorAnswers429() throws InterruptedException {
        // The latch keeps the only worker busy until the end of the test.
        CountDownLatch release = new CountDownLatch(1);
        taskExecutor.submit(() -> {
            release.await();
            return null;
        });
        // Waits until the blocking job is running and nothing is queued, so the next submit lands
        // in the queue.
        await(() -> taskExecutor.getActiveCount() == 1 && taskExecutor.getQueue().isEmpty());
        // This no-op job fills the queue, leaving no room for the job handleTask tries to submit.
        taskExecutor.submit(() -> { });
        FederationClientException e = assertThrows(FederationClientException.class,
                () -> provider().handleTask(new FederationTaskModel("full", "sha1", REPO, null)));
        assertEquals(HttpStatus.TOO_MANY_REQUESTS, e.getHttpStatus());
        // Releasing the latch lets the worker finish before tearDown shuts the executor down.
        release.countDown();
    }

    @ParameterizedTest
    @CsvSource({"false,false", "true,true", "true,false"})
    void getStreamReadsFromMemberAndInsertsTask(String concurrentDownload, String concurrentCacheV2) throws IOException {
        byte[] content = RandomUtils.insecure().randomBytes(5000);
        String sha1 = memberHolds(content);
        insertTask(sha1);
        provider("concurrentDownload", concurrentDownload, "concurrentCacheV2", concurrentCacheV2);
        // Only concurrentDownload decides the expected numbers. When it is true, both reads share
        // one download: one member request, with the content counted once in FEDERATION_V2 quota
        // while the streams are open. When it is false, each read fetches on its own and no quota
        // is counted.
        boolean shared = Boolean.parseBoolean(concurrentDownload);
        try (InputStream first = provider.getStream(new BinaryElementRequestImpl(sha1, content.length));
             InputStream second = provider.getStream(new BinaryElementRequestImpl(sha1, content.length))) {
            assertArrayEquals(content, first.readAllBytes());
            assertArrayEquals(content, second.readAllBytes());
            assertEquals(shared ? content.length : 0, quota(BinaryStoreTempFolderType.FEDERATION_V2));
        }
        assertEquals(shared ? 1 : 2, member.requests());
        // Tasks for this SHA-1 are the one from insertTask plus one per member download. That
        // gives 1 + 1 = 2 when the download is shared and 1 + 2 = 3 when it is not.
        assertEquals(shared ? 2 : 3, client.getInsertedTasks().stream().filter(task -> task.getSha1().equals(sha1)).count());
        // After both streams close, the temp directory must be empty and the quota back to zero.
        assertEquals(0, new File(baseDataDir, FederatedBinaryProviderV2.TEMP_DIR_NAME).list().length);
        assertEquals(0, quota(BinaryStoreTempFolderType.FEDERATION_V2));
    }

    @Test
    void getStreamOfStoredBinaryReadsNextWithoutMembersOrFederationClient() throws IOException {
        byte[] content = RandomUtils.insecure().randomBytes(2000);
        provider();
        String sha1 = storeLocally(content);
        // A locally stored binary is read from the next store and never asks the member.
        try (InputStream in = provider.getStream(new BinaryElementRequestImpl(sha1))) {
            assertArrayEquals(content, in.readAllBytes());
        }
        assertEquals(0, member.requests());
        // With no federation client configured, a stored binary still reads from the next store,
        // but a missing one fails with 503.
        configService.setFederationClient(null);
        try (InputStream in = provider.getStream(new BinaryElementRequestImpl(sha1))) {
            assertArrayEquals(content, in.readAllBytes());
        }
        String missing = DigestUtils.sha1Hex("missing");
        FederationClientException e = assertThrows(FederationClientException.class, () -> provider.getStream(new BinaryElementRequestImpl(missing)));
        assertEquals(HttpStatus.SERVICE_UNAVAILABLE, e.getHttpStatus());
    }

    @Test
    void getRemotesPutsOriginMemberFirst() {
        List<String> urls = List.of("http://127.0.0.1:1/a", "http://127.0.0.1:1/b");
        client.putRemotes(REPO, Map.of(urls.get(0), TOKEN, urls.get(1), TOKEN));
        provider();
        // Whichever URL is given as the request's origin must come first in the remote list,
        // whatever order the map holds.
        for (String origin : urls) {
            BinaryElementRequestImpl request = new BinaryElementRequestImpl("sha1");
            request.addHeader(BinaryElementHeaders.REPOSITORY_KEY, REPO);
            request.addHeader(BinaryElementHeaders.INTERNAL_ORIGIN_URL, origin);
            assertEquals(origin, provider.getRemotes(request).getFirst().getParam("remoteUrl"));
        }
    }

    @Test
    void v1HandlerQueuesOnlyFullyReadDownloadsOfMatchingSha1() throws IOException {
        // Collects the task data the handler hands over, standing in for a task queue.
        List<LocalTaskData> queue = new ArrayList<>();
        File lazyDir = provider().ensureTempDirExists(new File(baseDataDir, "lazy"));
        // The handler keeps fully read downloads in lazyDir and passes their task data to
        // queue::add.
        FederatedReadInputStreamHandlerRwW handler = new FederatedReadInputStreamHandlerRwW(0, () -> "trace", lazyDir, queue::add,
                provider, provider.getStorageMetricRegistry());
        byte[] content = RandomUtils.insecure().randomBytes(4000);
        String sha1 = memberHolds(content);
        try (InputStream in = handler.getStream(key(sha1, content.length))) {
            assertArrayEquals(content, in.readAllBytes());
            // While the stream is open, the download is counted in FEDERATION_V1 quota.
            assertEquals(content.length, quota(BinaryStoreTempFolderType.FEDERATION_V1));
        }
        // The kept file's name is known only from the queued entry.
        File kept = new File(lazyDir, queue.getFirst().fileName());
        assertEquals(List.of(new LocalTaskData(kept.getName(), sha1, REPO)), queue);
        assertArrayEquals(content, Files.readAllBytes(kept.toPath()));
        // The kept file still counts after the stream closes; deleting it brings the quota back to
        // zero.
        assertEquals(content.length, quota(BinaryStoreTempFolderType.FEDERATION_V1));
        Files.delete(kept.toPath());
        assertEquals(0, quota(BinaryStoreTempFolderType.FEDERATION_V1));

        // The member serves content under a SHA-1 it does not hash to, so the download is read
        // fully but must not be queued.
        String wrongSha1 = DigestUtils.sha1Hex("other");
        member.put(REPO, wrongSha1, content);
        try (InputStream in = handler.getStream(key(wrongSha1, content.length))) {
            in.readAllBytes();
        }
        // Reading one byte and then closing leaves the download incomplete.
        try (InputStream in = handler.getStream(key(sha1, content.length))) {
            in.read();
        }
        // Neither of the last two reads queued a task, left a file or kept quota.
        assertEquals(1, queue.size());
        assertEquals(0, lazyDir.list().length);
        assertEquals(0, quota(BinaryStoreTempFolderType.FEDERATION_V1));
    }

    /**
     * The REPO header is what the handler records as the repo key in queued task data.
     */
    private static InputStreamHandlerKey key(String sha1, long length) {
        BinaryElementRequestImpl request = new BinaryElementRequestImpl(sha1, length);
        request.addHeader(BinaryElementHeaders.REPOSITORY_KEY, REPO);
        return new InputStreamHandlerKey(request);
    }

    @Test
    void contextDestroyedStopsBothExecutors() {
        // Destroying the federated provider's context shuts down both executors that were handed
        // to it.
        provider().contextDestroyed();
        assertTrue(taskExecutor.isShutdown());
        assertTrue(scheduler.isShutdown());
    }
}
