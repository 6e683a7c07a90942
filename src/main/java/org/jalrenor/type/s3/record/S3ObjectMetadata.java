package org.jalrenor.type.s3.record;

import jakarta.annotation.Nullable;

/**
 * Head-object details; storageClass, serverSideEncryption and ssekmsKeyId may be null.
 */
public record S3ObjectMetadata(@Nullable String storageClass, Boolean ongoingRestore, long contentLength, @Nullable String serverSideEncryption, @Nullable String ssekmsKeyId) {
}
