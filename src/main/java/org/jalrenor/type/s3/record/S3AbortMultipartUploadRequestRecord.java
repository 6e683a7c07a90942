/*
 * Carries the three identifiers of one multipart upload and turns them into an abort request for
 * either SDK: the v1 constructor form or the v2 builder form.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;

public record S3AbortMultipartUploadRequestRecord(String bucketName, String key, String uploadId) {

    public AbortMultipartUploadRequest toAbortMultipartUploadRequest() {
        return new AbortMultipartUploadRequest(bucketName, key, uploadId);
    }

    /**
     * The v2 class is written with its full name because the v1 class of the same simple name is
     * imported.
     */
    public software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest toAbortMultipartUploadRequestV2() {
        return software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId)
                .build();
    }
}
