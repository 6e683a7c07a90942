/*
 * Covers the parsing and validation of S3 provider settings. This includes encryption format
 * names, the client-side KMS key id under its older and newer parameter names, KMS ARNs, routed
 * bucket names and non-proxy host patterns. For each client type it also checks end to end that
 * the non-proxy hosts decide whether traffic goes through a proxy.
 */
package org.jalrenor.type.s3.service;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.S3ProxySupport;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import software.amazon.encryption.s3.CommitmentPolicy;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S3ServiceSettingsTest {

    @Test
    void encryptionFormatIsParsedInAnyCaseAndBlankOrUnknownNamesFail() {
        assertEquals(CommitmentPolicy.REQUIRE_ENCRYPT_REQUIRE_DECRYPT,
                S3EncryptionFormat.fromName("require_Encrypt_require_decrypt").getCommitmentPolicy());
        assertThrows(IllegalArgumentException.class, () -> S3EncryptionFormat.fromName(" "));
        assertThrows(IllegalArgumentException.class, () -> S3EncryptionFormat.fromName("AES"));
    }

    @Test
    void configUtilsReadTheOldKeyIdNameValidateArnsAndListRoutedBuckets() {
        // The older kmsServerSideEncryptionKeyId is read as the client-side key id. When both
        // names are set, kmsClientSideEncryptionKeyId wins.
        assertEquals("old-key", S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider(Map.of("kmsServerSideEncryptionKeyId", "old-key"))));
        assertEquals("new-key", S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider(Map.of(
                "kmsServerSideEncryptionKeyId", "old-key", "kmsClientSideEncryptionKeyId", "new-key"))));
        assertTrue(S3ProviderConfigUtils.isValidArn("arn:aws:kms:us-east-1:123456789012:key/abcd"));
        assertFalse(S3ProviderConfigUtils.isValidArn("abcd"));
        // For b and 1 the list holds b and then one name per hex digit 0 to f, 17 in all. Index 1
        // is b-0, index 11 is b-a and index 16 is b-f.
        List<String> buckets = S3ProviderConfigUtils.getBucketNames("b", 1);
        assertEquals(17, buckets.size());
        assertEquals(List.of("b", "b-0", "b-a", "b-f"), List.of(buckets.get(0), buckets.get(1), buckets.get(11), buckets.get(16)));
    }

    @Test
    void nonProxyHostsAreNormalizedOrRejected() {
        // Entries are split on |, trimmed, and empty ones dropped. A * at either end is removed,
        // so *.example.* becomes .example. and b.* becomes b.
        assertEquals(List.of("a", ".example.", "b."), NonProxyHostUtils.validateAndNormalizeNonProxyHosts(" a | |*.example.*|b.*"));
        // An entry becomes a contains regex with its dots escaped. An empty entry stays empty
        // rather than becoming .*.*
        assertEquals(".*repo\\.local.*", NonProxyHostUtils.substringToContainsRegex("repo.local"));
        assertEquals("", NonProxyHostUtils.substringToContainsRegex(""));
        // Regex metacharacters, a lone *, a * inside a name and doubled stars must all be
        // rejected.
        for (String rejected : List.of("a+b", "h(x)", "*", "a*b", "**", "**x")) {
            assertThrows(IllegalArgumentException.class, () -> NonProxyHostUtils.validateAndNormalizeNonProxyHosts(rejected), rejected);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"v2", "netty", "crt"})
    void clientBypassesAClosedProxyOnlyForMatchingNonProxyHosts(String client) throws Exception {
        // Binding port 0 and then closing the socket leaves a local port with no listener.
        // Anything sent through that proxy therefore fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Map<String, String> proxy = Map.of("proxyHost", "127.0.0.1", "proxyPort", String.valueOf(closedPort));
        // The build passes when the pattern covers the local endpoint. With elsewhere it must
        // throw, since traffic would then go to the closed proxy.
        assertDoesNotThrow(() -> S3ProxySupport.build(S3ProxySupport.s3MetaData(client, "direct-" + client,
                merge(proxy, "nonProxyHost", "localhost|127.0.0.*")), S3ProxySupport.callbackService()));
        assertThrows(RuntimeException.class, () -> S3ProxySupport.build(S3ProxySupport.s3MetaData(client, "proxied-" + client,
                merge(proxy, "nonProxyHost", "elsewhere")), S3ProxySupport.callbackService()));
    }

    private static Map<String, String> merge(Map<String, String> params, String name, String value) {
        Map<String, String> merged = new HashMap<>(params);
        merged.put(name, value);
        return merged;
    }

    private static BinaryProviderBase provider(Map<String, String> params) {
        ProviderMetaData metaData = new ProviderMetaData("settings", "s3-storage");
        params.forEach((name, value) -> metaData.addParam(new Param(name, value)));
        BinaryProviderBase provider = new BinaryProviderBase() {
        };
        // setup gets only the metadata. The other collaborators are null, and the id lookup always
        // answers null.
        provider.setup(metaData, null, null, id -> null, null);
        return provider;
    }
}
