/*
 * Picks the S3 storage service implementation from a provider's s3Client param. It passes that
 * implementation either the provider itself or the individual params it needs.
 */
package org.jalrenor.type.s3.service;

import java.util.Locale;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.S3StorageService;

/**
 * Creates a provider's S3 storage service. Its "s3Client" param chooses the client: "v1" (the
 * default), "v2" (sync), "netty" or "crt" (v2 async).
 */
@UtilityClass
public class S3StorageServiceFactory {

    public S3StorageService createS3StorageService(S3AwsBinaryProvider provider) {
        // A blank or missing value falls back to v1. Case is folded with the root locale, so "V2"
        // and "v2" pick the same service.
        String client = StringUtils.defaultIfBlank(provider.getParam("s3Client"), "v1").toLowerCase(Locale.ROOT);
        return switch (client) {
            // The v1 service gets individual params and provider method references instead of the
            // provider itself.
            case "v1" -> new S3StorageServiceV1Client(provider, provider.getLongParam("multiPartLimit"),
                    provider.getParam("server-side-encryption-aws-kms"), provider.getLongParam("multipartElementSize"),
                    provider.getIntParam("transferManagerThreads"), provider::getRelativePath,
                    provider::getContextTracingId, provider.getStorageMetricRegistry());
            case "v2" -> new S3StorageServiceV2SyncClient(provider);
            // Any other value is upper-cased and looked up as an S3V2Client constant, so "netty"
            // becomes NETTY. A value that matches no constant makes valueOf throw
            // IllegalArgumentException.
            default -> new S3StorageServiceV2AsyncClient(provider, S3V2Client.valueOf(client.toUpperCase(Locale.ROOT)));
        };
    }
}
