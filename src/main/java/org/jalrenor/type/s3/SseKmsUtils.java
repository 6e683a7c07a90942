package org.jalrenor.type.s3;

import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;

import jakarta.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for building {@link SSEAwsKeyManagementParams} from configuration values.
 * <p>
 * The SSE-KMS config value can be interpreted in three ways:
 * <ul>
 *     <li>blank — SSE-KMS is disabled, return null</li>
 *     <li>"true" — use AWS-managed CMK, {@code new SSEAwsKeyManagementParams()}</li>
 *     <li>key ARN/ID — use customer-managed CMK, {@code new SSEAwsKeyManagementParams(kmsId)}</li>
 * </ul>
 */
@UtilityClass
public final class SseKmsUtils {

    /**
     * Builds {@link SSEAwsKeyManagementParams} from a KMS config value.
     *
     * @param sseKmsId the KMS config value — blank (disabled), "true" (AWS-managed), or key ARN/ID (customer-managed)
     * @return the SSE-KMS parameters, or null if SSE-KMS is disabled
     */
    public SSEAwsKeyManagementParams buildSseParams(String sseKmsId) {
        if (StringUtils.isBlank(sseKmsId)) {
            return null;
        }
        // Boolean.parseBoolean ignores case, so "TRUE" also selects the AWS-managed key. Any other
        // text, including "false", is taken as a key ARN or ID.
        return Boolean.parseBoolean(sseKmsId)
                ? new SSEAwsKeyManagementParams()
                : new SSEAwsKeyManagementParams(sseKmsId);
    }

    /**
     * Checks whether KMS-based server-side encryption is enabled.
     *
     * @param sseKmsId the KMS config value
     * @return true if SSE-KMS is enabled
     */
    public boolean isSseKmsEnabled(String sseKmsId) {
        // Any non-blank value enables SSE-KMS, including "false".
        return StringUtils.isNotBlank(sseKmsId);
    }

    /**
     * Resolves the KMS key ID from a config value.
     * Returns the key ID for customer-managed CMK, or null for AWS-managed CMK ("true" or blank).
     *
     * @param sseKmsId the KMS config value
     * @return the key ID, or null if AWS-managed CMK or disabled
     */
    @Nullable
    public String resolveKmsKeyId(String sseKmsId) {
        // Uses the same rules as buildSseParams: blank or "true" (any case) gives null, and any
        // other value is returned as the key ID.
        return StringUtils.isBlank(sseKmsId) || Boolean.parseBoolean(sseKmsId) ? null : sseKmsId;
    }
}
