package org.jalrenor.type.s3.service;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.jalrenor.LocalKmsServer;
import org.jalrenor.S3ProxySupport;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class S3ClientSideEncryptionTest {
    private static final byte[] CONTENT = "client-side encrypted content".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void startKms() {
        System.setProperty("aws.endpointUrlKms", LocalKmsServer.endpoint());
    }

    @ParameterizedTest
    @EnumSource(value = S3EncryptionFormat.class, names = {"FORBID_ENCRYPT_ALLOW_DECRYPT", "REQUIRE_ENCRYPT_REQUIRE_DECRYPT"})
    void addFileIsEncryptedWithTheKmsKeyAndReadBackInPlain(S3EncryptionFormat format, @TempDir Path dir) throws Exception {
        // Each format gets its own bucket. For example, FORBID_ENCRYPT_ALLOW_DECRYPT becomes
        // cse-forbid-encrypt-allow-decrypt, because bucket names take lowercase letters and
        // hyphens, not underscores.
        String bucketName = "cse-" + format.name().toLowerCase(Locale.ROOT).replace('_', '-');
        S3AwsBinaryProvider provider = S3ProxySupport.build(S3ProxySupport.s3MetaData("v2", bucketName,
                Map.of("kmsClientSideEncryptionKeyId", "local-key", "encryptionFormat", format.name())), S3ProxySupport.callbackService());
        S3StorageServiceV2SyncClient encrypting = new S3StorageServiceV2SyncClient(provider);
        File file = Files.write(dir.resolve("binary"), CONTENT).toFile();
        PreProcessChecksumBinaryStream binaryStream = new PreProcessChecksumBinaryStream(file, Map.of());
        // The object key comes from the content's SHA-1, and both clients read that same path.
        String path = provider.getRelativePath(binaryStream.getSha1());

        encrypting.addFile(binaryStream, path);

        try (InputStream decrypted = encrypting.getStream(path);
             InputStream stored = new S3StorageServiceV2SyncClient(S3ProxySupport.s3Provider("v2", bucketName)).getStream(path)) {
            assertArrayEquals(CONTENT, decrypted.readAllBytes());
            // The plain client sees bytes that differ from the content. This shows the encryption
            // happened before upload, not only when reading back.
            assertFalse(Arrays.equals(CONTENT, stored.readAllBytes()));
        }
    }

    @Test
    void kmsKeyIdWithoutEncryptionFormatFailsWhenTheServiceIsCreated() {
        assertThrows(IllegalArgumentException.class, () -> S3ProxySupport.build(S3ProxySupport.s3MetaData("v2", "cse-no-format",
                Map.of("kmsClientSideEncryptionKeyId", "local-key")), S3ProxySupport.callbackService()));
    }
}
