/*
 * Test helper. The first endpoint() call starts the proxy under the class lock and stores its
 * address in a static field, so every later caller shares the same server and its stored objects.
 * s3MetaData fills in the connection params for that server. build hands the metadata to the
 * provider factory with a fresh meter registry.
 */
package org.jalrenor;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.net.URI;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.common.BinaryStoreContext;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * One S3Proxy on 127.0.0.1 for the whole run, in memory, and providers built on it.
 */
@UtilityClass
public class S3ProxySupport {
    /**
     * The fixed key pair that the proxy checks requests against and that every provider built here
     * sends.
     */
    public static final String IDENTITY = "local-identity";
    public static final String CREDENTIAL = "local-credential";
    /**
     * Null until the first endpoint() call succeeds; after that, the shared base URL.
     */
    private static String endpoint;

    /**
     * Synchronized on the class, so concurrent first calls start only one proxy.
     */
    public synchronized String endpoint() {
        if (endpoint == null) {
            // Set before any client is built through this helper. v2 clients created afterwards in
            // this JVM then compute request checksums only when an operation requires them.
            System.setProperty("aws.requestChecksumCalculation", "when_required");
            // The jclouds "transient" blob store keeps everything in memory, so stored data lasts
            // only as long as the JVM.
            BlobStoreContext context = ContextBuilder.newBuilder("transient")
                    .credentials(IDENTITY, CREDENTIAL)
                    .build(BlobStoreContext.class);
            // Port 0 lets the OS choose a free port, which is read back after start. Both V2 and
            // V4 signatures are accepted with the fixed pair, and unknown headers are ignored
            // instead of rejected.
            S3Proxy s3Proxy = S3Proxy.builder()
                    .blobStore(context.getBlobStore())
                    .endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL)
                    .ignoreUnknownHeaders(true)
                    .build();
            try {
                s3Proxy.start();
                // Polls every 10 ms, with no time limit, until the proxy reports STARTED, so
                // getPort below reads the bound port.
                while (!"STARTED".equals(s3Proxy.getState())) {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Any start failure, including an interrupted wait, is rethrown unchecked and
                // leaves endpoint null, so the next call tries again.
                throw new IllegalStateException("S3Proxy did not start", e);
            }
            endpoint = "http://127.0.0.1:" + s3Proxy.getPort();
        }
        return endpoint;
    }

    /**
     * The metadata of an S3 provider on S3Proxy, with the given client and bucket.
     */
    public ProviderMetaData s3MetaData(String s3Client, String bucketName, Map<String, String> extraParams) {
        ProviderMetaData metaData = new ProviderMetaData("s3-" + bucketName, "s3-storage");
        // Flat name and value pairs, so the array must keep an even length.
        String[] params = {"endpoint", endpoint(), "region", "us-east-1", "identity", IDENTITY, "credential", CREDENTIAL,
                "usePathStyleAccess", "true", "bucketName", bucketName, "rootFoldersNameLength", "2", "s3Client", s3Client,
                "transferManagerThreads", "2", "blockingDataReadThreads", "2", "multiPartLimit", "104857600",
                "multipartElementSize", "-1"};
        // Steps by two, taking each name together with the value after it.
        for (int i = 0; i < params.length; i += 2) {
            metaData.addParam(new Param(params[i], params[i + 1]));
        }
        // Extra params are added after all the defaults.
        extraParams.forEach((name, value) -> metaData.addParam(new Param(name, value)));
        return metaData;
    }

    public BinaryProviderCallbackService callbackService() {
        return new BinaryProviderCallbackService(new BinaryProviderConfig(Map.of()),
                new BinaryStoreContext(new BinaryStoreExecutorFactory()));
    }

    /**
     * The cast is unchecked. The caller's T must match the class the factory builds for the
     * metadata's type, or a ClassCastException appears where the result is used.
     */
    public <T extends BinaryProviderBase> T build(ProviderMetaData metaData, BinaryProviderCallbackService callbackService) {
        // Each provider gets its own SimpleMeterRegistry, so metrics are never shared between
        // providers built here.
        SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();
        @SuppressWarnings("unchecked")
        T provider = (T) BinaryProviderFactory.buildProvider(metaData, callbackService,
                providerId -> new StorageMetricRegistry(meterRegistry, providerId), null);
        return provider;
    }

    /**
     * Shortcut for a provider with default params only and a fresh callback service.
     */
    public <T extends BinaryProviderBase> T s3Provider(String s3Client, String bucketName) {
        return build(s3MetaData(s3Client, bucketName, Map.of()), callbackService());
    }

}
