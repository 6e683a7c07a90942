/*
 * Checks that one SSE-KMS setting gives the same server-side encryption through SseKmsUtils and
 * through the copy and multipart-initiate records, in both SDK request forms. A two-space blank
 * turns it off. TRUE turns it on with no key id. Another value, such as key-1, turns it on with
 * that value as the key id.
 */
package org.jalrenor.type.s3;

import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;

import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SseKmsRulesTest {

    /**
     * Unquoted empty columns become null through nullValues. So the blank row expects no algorithm
     * and no key id, and the TRUE row expects aws:kms with a null key id.
     */
    @ParameterizedTest
    @CsvSource(value = {"'  ',false,,", "TRUE,true,aws:kms,", "key-1,true,aws:kms,key-1"}, nullValues = "")
    void sseKmsValueGivesTheSameEncryptionInEveryForm(String sseKmsId, boolean enabled, String algorithm, String keyId) {
        assertEquals(enabled, SseKmsUtils.isSseKmsEnabled(sseKmsId));
        assertEquals(keyId, SseKmsUtils.resolveKmsKeyId(sseKmsId));
        SSEAwsKeyManagementParams params = SseKmsUtils.buildSseParams(sseKmsId);
        assertEquals(algorithm, params == null ? null : params.getEncryption());
        assertEquals(keyId, params == null ? null : params.getAwsKmsKeyId());

        S3CopyObjectRequestRecord copy = new S3CopyObjectRequestRecord("src", "a", "dst", "b", sseKmsId);
        S3InitiateMultipartUploadRequestRecord initiate = new S3InitiateMultipartUploadRequestRecord("dst", "b", sseKmsId);
        // A null params object counts as no algorithm and no key id. Either that or params with
        // null fields passes when encryption is off.
        for (SSEAwsKeyManagementParams v1 : new SSEAwsKeyManagementParams[]{
                copy.toCopyObjectRequest().getSSEAwsKeyManagementParams(),
                initiate.toInitiateMultipartUploadRequest().getSSEAwsKeyManagementParams()}) {
            assertEquals(algorithm, v1 == null ? null : v1.getEncryption());
            assertEquals(keyId, v1 == null ? null : v1.getAwsKmsKeyId());
        }
        // The v2 requests carry the setting as the AWS_KMS enum, expected only on the enabled
        // rows.
        ServerSideEncryption v2 = enabled ? ServerSideEncryption.AWS_KMS : null;
        assertEquals(v2, copy.toCopyObjectRequestV2().serverSideEncryption());
        assertEquals(keyId, copy.toCopyObjectRequestV2().ssekmsKeyId());
        assertEquals(v2, initiate.toCreateMultipartUploadRequest().serverSideEncryption());
        assertEquals(keyId, initiate.toCreateMultipartUploadRequest().ssekmsKeyId());
        // An SSE-KMS setting must not put a customer-provided key on the v2 copy request.
        assertNull(copy.toCopyObjectRequestV2().sseCustomerKey());
    }
}
