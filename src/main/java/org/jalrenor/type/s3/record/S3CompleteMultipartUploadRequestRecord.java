/*
 * Turns the copied-part results of one multipart upload into a completion request for SDK v1 or
 * v2. Both forms keep the parts in list order and carry only each part's number and ETag.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;

import java.util.List;

import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;

/**
 * Completes a multipart upload from the parts that were copied into it.
 */
public record S3CompleteMultipartUploadRequestRecord(String bucketName, String key, String uploadId,
                                                     List<S3CopyPartResultRecord> parts) {

    public CompleteMultipartUploadRequest toCompleteMultipartUploadRequest() {
        // Each S3CopyPartResultRecord becomes a v1 PartETag. An empty parts list gives an empty
        // tag list, which is passed on as it is.
        List<PartETag> partETags = parts.stream()
                .map(part -> new PartETag(part.partNumber(), part.eTag()))
                .toList();
        return new CompleteMultipartUploadRequest(bucketName, key, uploadId, partETags);
    }

    public software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest toCompleteMultipartUploadRequestV2() {
        // Same mapping as the v1 path, but into v2 CompletedPart values.
        List<CompletedPart> completedParts = parts.stream()
                .map(part -> CompletedPart.builder().partNumber(part.partNumber()).eTag(part.eTag()).build())
                .toList();
        // The v2 request nests the parts inside a CompletedMultipartUpload instead of taking the
        // list directly.
        return software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId)
                .multipartUpload(CompletedMultipartUpload.builder().parts(completedParts).build())
                .build();
    }
}
