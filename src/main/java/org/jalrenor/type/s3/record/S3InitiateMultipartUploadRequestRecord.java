/*
 * Carries the bucket, key and SSE-KMS config value for starting a multipart upload, and converts
 * them into an SDK v1 InitiateMultipartUploadRequest or an SDK v2 CreateMultipartUploadRequest.
 * Both follow the same rule: blank means no encryption, "true" means KMS with the AWS-managed key,
 * and anything else is the key ID.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.type.s3.SseKmsUtils;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

public record S3InitiateMultipartUploadRequestRecord(
        String bucketName,
        String key,
        String sseKmsId
) {
    public InitiateMultipartUploadRequest toInitiateMultipartUploadRequest() {
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucketName, key);
        setKeyManagementParams(request);
        return request;
    }

    public CreateMultipartUploadRequest toCreateMultipartUploadRequest() {
        var builder = CreateMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(key);
        // The SDK v2 builder is filled inline because SseKmsUtils only builds SDK v1 parameters; a
        // blank value leaves both encryption fields unset.
        if (!StringUtils.isBlank(sseKmsId)) {
            builder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            if (!Boolean.parseBoolean(sseKmsId)) {
                builder.ssekmsKeyId(sseKmsId);
            }
        }
        return builder.build();
    }

    private void setKeyManagementParams(InitiateMultipartUploadRequest request) {
        // A null result from a blank config value leaves the request without SSE-KMS parameters.
        SSEAwsKeyManagementParams params = SseKmsUtils.buildSseParams(sseKmsId);
        if (params != null) {
            request.setSSEAwsKeyManagementParams(params);
        }
    }
}
