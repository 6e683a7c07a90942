/*
 * Builds an S3 binary provider from hand-filled metadata that points at a local S3Proxy, stores a
 * short UTF-8 string through it, reads it back by sha1 and prints the sha1 and the number of bytes
 * read. The metadata params go to BinaryProviderFactory together with a callback service and a
 * per-provider StorageMetricRegistry over one in-memory Micrometer registry. The provider is
 * destroyed before the process exits.
 */
package org.jalrenor.example;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.jalrenor.S3ProxySupport;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.common.BinaryStoreContext;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;

/**
 * Stores a binary in an S3 provider on a local S3Proxy and reads it back.
 */
public class S3ProviderExample {

    public static void main(String[] args) throws Exception {
        // The first argument becomes the provider id and the second its type, which selects the
        // implementation.
        ProviderMetaData metaData = new ProviderMetaData("example-s3", "s3-storage");
        metaData.addParam(new Param("endpoint", S3ProxySupport.endpoint()));
        metaData.addParam(new Param("region", "us-east-1"));
        metaData.addParam(new Param("identity", S3ProxySupport.IDENTITY));
        metaData.addParam(new Param("credential", S3ProxySupport.CREDENTIAL));
        metaData.addParam(new Param("usePathStyleAccess", "true"));
        metaData.addParam(new Param("bucketName", "example"));
        metaData.addParam(new Param("rootFoldersNameLength", "2"));
        metaData.addParam(new Param("s3Client", "v2"));

        SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();
        // The callback service gets an empty default-param map, so no params are added beyond
        // those set above. The lambda makes one StorageMetricRegistry per provider id, all writing
        // into the same meter registry.
        BinaryProviderBase provider = BinaryProviderFactory.buildProvider(metaData,
                new BinaryProviderCallbackService(new BinaryProviderConfig(new HashMap<>()),
                        new BinaryStoreContext(new BinaryStoreExecutorFactory())),
                providerId -> new StorageMetricRegistry(meterRegistry, providerId), null);

        byte[] content = "Hello from the S3 binary provider".getBytes(StandardCharsets.UTF_8);
        // The empty header map has no Content-Length, so the stream's expected length is -1. Its
        // checksums and length are known only once it is read to its end or closed.
        BinaryElement stored = provider.addStream(new PostProcessChecksumBinaryStream(new ByteArrayInputStream(content), new HashMap<>()));
        // The one-argument request leaves the length at -1 (unknown).
        try (InputStream in = provider.getStream(new BinaryElementRequestImpl(stored.getSha1()))) {
            byte[] read = in.readAllBytes();
            System.out.println("sha1: " + stored.getSha1() + ", length: " + read.length);
        }
        provider.contextDestroyed();
        // Ends the JVM even if threads created by the provider are still running.
        System.exit(0);
    }
}
