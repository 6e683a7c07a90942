/*
 * Turns a binary provider's params into the SDK v2 clients: a sync client over the Apache HTTP
 * client, an async client over Netty, a CRT-based async client, a presigner, and a sync client for
 * a caller-given endpoint and credentials. All of them read the endpoint, region, path-style flag
 * and static credentials from the same params, through the private helpers. Proxy settings apply
 * only when proxyHost is not blank. Each proxy configuration turns off system properties and
 * environment variables, so the provider params alone decide. The nonProxyHost param is passed
 * through NonProxyHostUtils into a set of regex strings, which the Netty and Apache proxies take
 * and the CRT path matches against its endpoint host.
 */
package org.jalrenor.type.s3.service;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.crt.S3CrtProxyConfiguration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.encryption.s3.S3EncryptionClient;

/**
 * Builds the SDK v2 clients from the provider's endpoint, region, credentials, path style and proxy
 * params.
 */
@UtilityClass
public class S3ClientV2Builder {

    /**
     * The sync client, wrapped in an S3EncryptionClient when the provider has a client-side KMS key
     * id. The encryption client sends puts and gets through the wrapped async client, and builds its
     * KMS client from its own region and credentials.
     */
    public S3Client createS3Client(BinaryProviderBase provider) {
        // Built first without encryption. This plain client is returned when no key id is set;
        // otherwise it becomes the encryption client's wrapped sync client.
        S3Client s3Client = S3Client.builder()
                .endpointOverride(URI.create(provider.getParam("endpoint")))
                .region(Region.of(provider.getParam("region")))
                .credentialsProvider(credentialsProvider(provider))
                .forcePathStyle(provider.getBooleanParam("usePathStyleAccess"))
                .httpClientBuilder(apacheHttpClient(provider))
                .build();
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        // A blank or missing client-side KMS key id means no client-side encryption.
        if (StringUtils.isBlank(kmsKeyId)) {
            return s3Client;
        }
        // The commitment policy and the algorithm suite both come from one format value, so they
        // are always set as a matching pair.
        S3EncryptionFormat encryptionFormat = S3ProviderConfigUtils.getEncryptionFormat(provider);
        // createS3AsyncClient builds a new Netty client on each call. The wrapped sync client and
        // the wrapped async client therefore each hold their own connections.
        return S3EncryptionClient.builderV4()
                .wrappedClient(s3Client)
                .wrappedAsyncClient(createS3AsyncClient(provider))
                .kmsKeyId(kmsKeyId)
                .commitmentPolicy(encryptionFormat.getCommitmentPolicy())
                .encryptionAlgorithm(encryptionFormat.getAlgorithmSuite())
                .region(Region.of(provider.getParam("region")))
                .credentialsProvider(credentialsProvider(provider))
                .build();
    }

    /**
     * Async client over Netty. Its proxy settings mirror the Apache helper, but the Netty proxy
     * builder takes host and port as separate fields instead of one URI.
     */
    public S3AsyncClient createS3AsyncClient(BinaryProviderBase provider) {
        NettyNioAsyncHttpClient.Builder httpClient = NettyNioAsyncHttpClient.builder();
        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            // The Netty ProxyConfiguration is written in full because the Apache one is imported
            // under the same simple name.
            httpClient.proxyConfiguration(software.amazon.awssdk.http.nio.netty.ProxyConfiguration.builder()
                    .host(proxyHost)
                    .port(provider.getIntParam("proxyPort"))
                    .username(provider.getParam("proxyIdentity"))
                    .password(provider.getParam("proxyCredential"))
                    .nonProxyHosts(nonProxyHostRegexes(provider))
                    .useSystemPropertyValues(false)
                    .useEnvironmentVariableValues(false)
                    .build());
        }
        // Passing the builder instead of a built HTTP client lets the SDK create the Netty client
        // and close it along with the S3 client.
        return S3AsyncClient.builder()
                .endpointOverride(URI.create(provider.getParam("endpoint")))
                .region(Region.of(provider.getParam("region")))
                .credentialsProvider(credentialsProvider(provider))
                .forcePathStyle(provider.getBooleanParam("usePathStyleAccess"))
                .httpClientBuilder(httpClient)
                .build();
    }

    /**
     * CRT-based async client. It takes no HTTP client builder, so proxy settings go through its
     * httpConfiguration hook.
     */
    public S3AsyncClient createS3CrtClient(BinaryProviderBase provider) {
        URI endpoint = URI.create(provider.getParam("endpoint"));
        var builder = S3AsyncClient.crtBuilder()
                .endpointOverride(endpoint)
                .region(Region.of(provider.getParam("region")))
                .credentialsProvider(credentialsProvider(provider))
                .forcePathStyle(provider.getBooleanParam("usePathStyleAccess"));
        String proxyHost = provider.getParam("proxyHost");
        // The CRT client takes no non-proxy hosts; it talks to its endpoint alone, so the proxy is
        // left out when the endpoint is one of them.
        if (StringUtils.isNotBlank(proxyHost) && nonProxyHostRegexes(provider).stream().noneMatch(endpoint.getHost()::matches)) {
            builder.httpConfiguration(http -> http.proxyConfiguration(S3CrtProxyConfiguration.builder()
                    .host(proxyHost)
                    .port(provider.getIntParam("proxyPort"))
                    .username(provider.getParam("proxyIdentity"))
                    .password(provider.getParam("proxyCredential"))
                    .useSystemPropertyValues(false)
                    .useEnvironmentVariableValues(false)
                    .build()));
        }
        return builder.build();
    }

    /**
     * A presigner only signs URLs and sends no requests, so no HTTP client or proxy is set. Path
     * style is passed through S3Configuration.
     */
    public S3Presigner createS3Presigner(BinaryProviderBase provider) {
        return S3Presigner.builder()
                .endpointOverride(URI.create(provider.getParam("endpoint")))
                .region(Region.of(provider.getParam("region")))
                .credentialsProvider(credentialsProvider(provider))
                .serviceConfiguration(S3Configuration.builder()
                        .pathStyleAccessEnabled(provider.getBooleanParam("usePathStyleAccess"))
                        .build())
                .build();
    }

    /**
     * Like the plain sync client, but the caller chooses the endpoint and credentials. Region,
     * path style and proxy still come from the provider params, and no encryption wrapper is
     * applied.
     */
    public S3Client createGcpClient(BinaryProviderBase provider, String endpoint, StaticCredentialsProvider credentialsProvider) {
        return S3Client.builder()
                .endpointOverride(URI.create(endpoint))
                .region(Region.of(provider.getParam("region")))
                .credentialsProvider(credentialsProvider)
                .forcePathStyle(provider.getBooleanParam("usePathStyleAccess"))
                .httpClientBuilder(apacheHttpClient(provider))
                .build();
    }

    /**
     * Makes a new static provider on each call, holding the identity and credential params fixed
     * for the client's life.
     */
    private StaticCredentialsProvider credentialsProvider(BinaryProviderBase provider) {
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(provider.getParam("identity"), provider.getParam("credential")));
    }

    /**
     * Returns an unbuilt Apache builder, so each sync client creates and owns its own HTTP client.
     */
    private ApacheHttpClient.Builder apacheHttpClient(BinaryProviderBase provider) {
        ApacheHttpClient.Builder httpClient = ApacheHttpClient.builder();
        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            httpClient.proxyConfiguration(ProxyConfiguration.builder()
                    .endpoint(URI.create("http://" + proxyHost + ":" + provider.getIntParam("proxyPort")))
                    .username(provider.getParam("proxyIdentity"))
                    .password(provider.getParam("proxyCredential"))
                    .nonProxyHosts(nonProxyHostRegexes(provider))
                    .useSystemPropertyValues(false)
                    .useEnvironmentVariableValues(false)
                    .build());
        }
        return httpClient;
    }

    /**
     * Collects into a set, so duplicate entries from the param collapse into one regex.
     */
    private Set<String> nonProxyHostRegexes(BinaryProviderBase provider) {
        // The raw nonProxyHost string goes to NonProxyHostUtils. Each host in the list it returns
        // is turned into one regex below.
        List<String> nonProxyHosts = NonProxyHostUtils.validateAndNormalizeNonProxyHosts(provider.getParam("nonProxyHost"));
        return nonProxyHosts.stream()
                .map(NonProxyHostUtils::substringToContainsRegex)
                .collect(Collectors.toSet());
    }
}
