package org.jalrenor.type.s3.service;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

import software.amazon.awssdk.arns.Arn;

/**
 * Reads and derives S3 provider settings from provider parameters.
 */
@UtilityClass
@Slf4j
public class S3ProviderConfigUtils {
    @Nullable
    public String getClientSideKmsEncryptionId(BinaryProviderBase provider) {
        // The current parameter name wins. The old name is consulted only when the current one is
        // blank, and the result may still be null or blank.
        String kmsKeyId = provider.getParam("kmsClientSideEncryptionKeyId");
        if (StringUtils.isBlank(kmsKeyId)) {
            kmsKeyId = provider.getParam("kmsServerSideEncryptionKeyId");
            if (StringUtils.isNotBlank(kmsKeyId)) {
                log.info("The property 'kmsServerSideEncryptionKeyId' has been renamed to 'kmsClientSideEncryptionKeyId'"
                        + " to reflect correct functionality. For SSE encryption please use 'server-side-encryption-aws-kms'");
            }
        }
        return kmsKeyId;
    }

    public boolean isValidArn(String arn) {
        try {
            Arn.fromString(arn);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Generates the bucket name followed by the bucket name suffixed with every
     * hexadecimal value of folderPrefixLength digits:
     * bucketName bucketName-00 bucketName-01 ... bucketName-ff
     *
     * @return list of bucket names
     */
    public List<String> getBucketNames(@NonNull String bucketName, int folderPrefixLength) {
        return getHexCombinations(bucketName, "-", folderPrefixLength);
    }

    /**
     * Generates the prefix followed by the prefix, separator and every
     * hexadecimal value of folderPrefixLength digits:
     * prefix prefix-00 prefix-01 ... prefix-ff
     *
     * @return list of combinations
     */
    public List<String> getHexCombinations(String prefix, String separator, int folderPrefixLength) {
        // The number of suffixes grows as 16^n. For example, n=2 gives 256 suffixes, plus the bare
        // prefix, for 257 entries.
        int combinationsNumber = (int) Math.pow(16, folderPrefixLength);
        List<String> combinations = new ArrayList<>(1 + combinationsNumber);
        combinations.add(prefix);
        // Zero-pads to n lowercase hex digits. For example, with n=2, i=10 gives "0a".
        String formatPattern = "%0" + folderPrefixLength + "x";
        for (int i = 0; i < combinationsNumber; i++) {
            String suffix = String.format(formatPattern, i);
            combinations.add(prefix + separator + suffix);
        }
        return combinations;
    }

    /**
     * Gets the S3 encryption format from the provider configuration.
     * This determines which commitment policy and algorithm suite to use for client-side encryption.
     *
     * @param provider BinaryProviderBase containing encryptionFormat parameter
     * @return S3EncryptionFormat enum value
     */
    @NonNull
    public S3EncryptionFormat getEncryptionFormat(@NonNull BinaryProviderBase provider) {
        String encryptionFormatParam = provider.getParam("encryptionFormat");
        // A missing parameter makes fromName throw, since no default format is applied.
        return S3EncryptionFormat.fromName(encryptionFormatParam);
    }
}
