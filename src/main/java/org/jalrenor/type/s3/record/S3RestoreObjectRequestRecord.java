/*
 * Holds the bucket, key and day count of an object restore and builds the matching request for SDK
 * v1 or v2.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.RestoreObjectRequest;

import software.amazon.awssdk.services.s3.model.RestoreRequest;

/**
 * Restores an archived object for expirationInDays days.
 */
public record S3RestoreObjectRequestRecord(String bucketName, String key, int expirationInDays) {

    public RestoreObjectRequest toRestoreObjectRequest() {
        return new RestoreObjectRequest(bucketName, key, expirationInDays);
    }

    /**
     * In v2 the day count goes inside a nested RestoreRequest instead of on the outer request. The
     * outer class is written in full because the v1 RestoreObjectRequest is imported.
     */
    public software.amazon.awssdk.services.s3.model.RestoreObjectRequest toRestoreObjectRequestV2() {
        return software.amazon.awssdk.services.s3.model.RestoreObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .restoreRequest(RestoreRequest.builder().days(expirationInDays).build())
                .build();
    }
}
