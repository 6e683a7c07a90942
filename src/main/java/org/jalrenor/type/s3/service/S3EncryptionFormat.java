/*
 * Pairs each S3 client-side encryption mode with a key-commitment policy and the algorithm suite
 * used to encrypt under it. fromName turns a configuration string into one of the three constants,
 * ignoring case, and rejects blank or unknown names.
 */
package org.jalrenor.type.s3.service;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import software.amazon.encryption.s3.CommitmentPolicy;
import software.amazon.encryption.s3.algorithms.AlgorithmSuite;

/**
 * Encryption format enum for S3 client-side encryption
 */
public enum S3EncryptionFormat {
    /**
     * Encrypts with the non-committing suite, because this policy forbids key-committing
     * encryption while still decrypting either kind.
     */
    FORBID_ENCRYPT_ALLOW_DECRYPT(CommitmentPolicy.FORBID_ENCRYPT_ALLOW_DECRYPT, AlgorithmSuite.ALG_AES_256_GCM_IV12_TAG16_NO_KDF),
    /**
     * Encrypts with the key-committing suite, while the policy still allows decrypting objects
     * written without commitment.
     */
    REQUIRE_ENCRYPT_ALLOW_DECRYPT(CommitmentPolicy.REQUIRE_ENCRYPT_ALLOW_DECRYPT, AlgorithmSuite.ALG_AES_256_GCM_HKDF_SHA512_COMMIT_KEY),
    /**
     * Key commitment is required both when writing and when reading.
     */
    REQUIRE_ENCRYPT_REQUIRE_DECRYPT(CommitmentPolicy.REQUIRE_ENCRYPT_REQUIRE_DECRYPT, AlgorithmSuite.ALG_AES_256_GCM_HKDF_SHA512_COMMIT_KEY);

    @Getter
    private final CommitmentPolicy commitmentPolicy;
    @Getter
    private final AlgorithmSuite algorithmSuite;

    S3EncryptionFormat(CommitmentPolicy commitmentPolicy, AlgorithmSuite algorithmSuite) {
        this.commitmentPolicy = commitmentPolicy;
        this.algorithmSuite = algorithmSuite;
    }

    /**
     * Parses an encryption format name, ignoring case.
     */
    public static S3EncryptionFormat fromName(String name) {
        // A null or blank name fails here, so an absent configuration value never falls through to
        // the lookup.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Encryption format name cannot be blank");
        }

        for (S3EncryptionFormat format : values()) {
            // Example: "require_encrypt_allow_decrypt" matches REQUIRE_ENCRYPT_ALLOW_DECRYPT.
            if (format.name().equalsIgnoreCase(name)) {
                return format;
            }
        }

        // The valid names in this message are written out by hand, so adding a constant also means
        // extending this text.
        throw new IllegalArgumentException(
                "Unknown encryption format: " + name + ". " +
                "Valid values are: FORBID_ENCRYPT_ALLOW_DECRYPT, " +
                "REQUIRE_ENCRYPT_ALLOW_DECRYPT, REQUIRE_ENCRYPT_REQUIRE_DECRYPT"
        );
    }
}
