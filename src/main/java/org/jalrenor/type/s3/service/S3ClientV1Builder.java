/*
 * Reads connection settings from a binary provider's string params and builds one SDK v1 AmazonS3
 * client from them. Proxy settings are added to the client configuration only when a proxy host is
 * given.
 */
package org.jalrenor.type.s3.service;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Builds the SDK v1 client from the provider's endpoint, region, credentials, path style and proxy
 * params.
 */
@UtilityClass
public class S3ClientV1Builder {

    public AmazonS3 createS3Client(BinaryProviderBase provider) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        String proxyHost = provider.getParam("proxyHost");
        // A blank or missing proxyHost leaves the configuration at its defaults. proxyPort,
        // proxyIdentity and proxyCredential are read only inside this branch, so they have no
        // effect without a host.
        if (StringUtils.isNotBlank(proxyHost)) {
            clientConfiguration.setProxyHost(proxyHost);
            clientConfiguration.setProxyPort(provider.getIntParam("proxyPort"));
            clientConfiguration.setProxyUsername(provider.getParam("proxyIdentity"));
            clientConfiguration.setProxyPassword(provider.getParam("proxyCredential"));
            // SDK v1 takes the pipe-delimited list with its own wildcard syntax as it is.
            clientConfiguration.setNonProxyHosts(provider.getParam("nonProxyHost"));
        }
        // The endpoint and region go in together as one endpoint configuration. The identity and
        // credential params become fixed static credentials for the client's whole life.
        return AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(provider.getParam("endpoint"), provider.getParam("region")))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(provider.getParam("identity"), provider.getParam("credential"))))
                .withPathStyleAccessEnabled(provider.getBooleanParam("usePathStyleAccess"))
                .withClientConfiguration(clientConfiguration)
                .build();
    }
}
