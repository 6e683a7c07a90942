/*
 * Holds the source and destination of an S3 object copy plus an SSE-KMS config value, and turns
 * them into an SDK v1 or SDK v2 copy request. Both conversions apply one rule: a blank value adds
 * no encryption, a value Boolean.parseBoolean reads as true selects KMS with the AWS-managed key,
 * and any other value is sent as the KMS key ID.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.type.s3.SseKmsUtils;

import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

public record S3CopyObjectRequestRecord(
        String sourceBucketName,
        String sourceKey,
        String destinationBucketName,
        String destinationKey,
        String sseKmsId
) {
    public CopyObjectRequest toCopyObjectRequest() {
        CopyObjectRequest request = new CopyObjectRequest(sourceBucketName, sourceKey, destinationBucketName, destinationKey);
        // Null for a blank value, so the copy is then sent without SSE settings.
        SSEAwsKeyManagementParams params = SseKmsUtils.buildSseParams(sseKmsId);
        if (params != null) {
            request.setSSEAwsKeyManagementParams(params);
        }
        return request;
    }

    public software.amazon.awssdk.services.s3.model.CopyObjectRequest toCopyObjectRequestV2() {
        var builder = software.amazon.awssdk.services.s3.model.CopyObjectRequest.builder()
                .sourceBucket(sourceBucketName)
                .sourceKey(sourceKey)
                .destinationBucket(destinationBucketName)
                .destinationKey(destinationKey);
        if (!StringUtils.isBlank(sseKmsId)) {
            builder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            // Example: "TRUE" gives AWS_KMS with no key ID, while "my-key" gives AWS_KMS with key
            // ID "my-key".
            if (!Boolean.parseBoolean(sseKmsId)) {
                builder.ssekmsKeyId(sseKmsId);
            }
        }
        return builder.build();
    }
}
