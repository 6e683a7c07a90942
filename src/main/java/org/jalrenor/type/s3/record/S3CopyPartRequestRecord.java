/*
 * Describes one ranged server-side copy from a source object into a numbered part of a destination
 * multipart upload. It renders that copy as a v1 CopyPartRequest or a v2 UploadPartCopyRequest.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.CopyPartRequest;

import software.amazon.awssdk.services.s3.model.UploadPartCopyRequest;

/**
 * Copies bytes firstByte to lastByte (both inclusive) of the source object as one part of a
 * multipart upload.
 */
public record S3CopyPartRequestRecord(String sourceBucketName, String sourceKey, String destinationBucketName,
                                      String destinationKey, String uploadId, int partNumber, long firstByte,
                                      long lastByte) {

    /**
     * The v1 request takes the two byte offsets as separate fields.
     */
    public CopyPartRequest toCopyPartRequest() {
        return new CopyPartRequest()
                .withSourceBucketName(sourceBucketName)
                .withSourceKey(sourceKey)
                .withDestinationBucketName(destinationBucketName)
                .withDestinationKey(destinationKey)
                .withUploadId(uploadId)
                .withPartNumber(partNumber)
                .withFirstByte(firstByte)
                .withLastByte(lastByte);
    }

    /**
     * v2 has no separate offset fields, so the range becomes a Range-style string. For example,
     * firstByte 0 and lastByte 5242879 give "bytes=0-5242879", which covers 5242880 bytes because
     * both ends count.
     */
    public UploadPartCopyRequest toUploadPartCopyRequest() {
        return UploadPartCopyRequest.builder()
                .sourceBucket(sourceBucketName)
                .sourceKey(sourceKey)
                .destinationBucket(destinationBucketName)
                .destinationKey(destinationKey)
                .uploadId(uploadId)
                .partNumber(partNumber)
                .copySourceRange("bytes=" + firstByte + "-" + lastByte)
                .build();
    }
}
