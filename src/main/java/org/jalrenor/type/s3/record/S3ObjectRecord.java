/*
 * Flattens one object entry from a v1 or v2 bucket listing into its key, size, ETag, modification
 * time and storage class.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import jakarta.annotation.Nullable;

import java.time.Instant;

import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * One object of a listing.
 */
public record S3ObjectRecord(String key, long size, String eTag, Instant lastModified, @Nullable String storageClass) {

    /**
     * The v1 summary gives a Date, which is converted here to an Instant to match the v2 form.
     */
    public static S3ObjectRecord valueOf(S3ObjectSummary summary) {
        return new S3ObjectRecord(summary.getKey(), summary.getSize(), summary.getETag(),
                summary.getLastModified().toInstant(), summary.getStorageClass());
    }

    /**
     * storageClassAsString keeps the raw string, including values the SDK enum does not name. The
     * record marks this value as nullable.
     */
    public static S3ObjectRecord valueOf(S3Object s3Object) {
        return new S3ObjectRecord(s3Object.key(), s3Object.size(), s3Object.eTag(), s3Object.lastModified(),
                s3Object.storageClassAsString());
    }
}
