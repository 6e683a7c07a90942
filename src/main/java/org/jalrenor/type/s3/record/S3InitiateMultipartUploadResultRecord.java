/*
 * Captures the bucket, key and upload id returned when a multipart upload starts, from either the
 * v1 result or the v2 response. Later part, list, complete and abort requests reuse these values.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;

public record S3InitiateMultipartUploadResultRecord(String bucketName, String key, String uploadId) {

    public static S3InitiateMultipartUploadResultRecord valueOf(InitiateMultipartUploadResult result) {
        return new S3InitiateMultipartUploadResultRecord(result.getBucketName(), result.getKey(), result.getUploadId());
    }

    public static S3InitiateMultipartUploadResultRecord valueOf(CreateMultipartUploadResponse response) {
        return new S3InitiateMultipartUploadResultRecord(response.bucket(), response.key(), response.uploadId());
    }
}
