/*
 * Fetches one binary from a remote federation member over HTTP and serves only getStream itself.
 * The URL, token and timeouts come from params, and whether redirects are followed comes from a
 * property.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Reads binaries from one federation member: GET remoteUrl/binaries/localRepoKey/sha1 with the
 * member's token. A binary that the member lacks is null.
 */
@BinaryProviderClassInfo(nativeName = "federated-remote-v2")
public class FederatedRemoteBinaryProviderV2 extends BinaryProviderBase {

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        // With remoteUrl R, localRepoKey K and sha1 S, the URL is R/binaries/K/S.
        String url = getParam("remoteUrl") + "/binaries/" + getParam("localRepoKey") + "/" + request.getSha1();
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setInstanceFollowRedirects(Boolean.parseBoolean(getProperty("remoteMemberRedirect")));
            // Unset timeouts give 0, which HttpURLConnection treats as no timeout.
            connection.setConnectTimeout(getIntParam("connectionTimeoutMillis"));
            connection.setReadTimeout(getIntParam("socketTimeoutMillis"));
            connection.setRequestProperty("Authorization", "Bearer " + getParam("token"));
            // getResponseCode sends the request and waits for the status.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                return connection.getInputStream();
            }
            // A non-200 answer releases the connection before returning or throwing.
            connection.disconnect();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                // Null tells runTaskOnRemotes to try the next member.
                return null;
            }
            throw new BinaryStorageException("Member answered " + status + " to " + url);
        } catch (IOException e) {
            // Connection failures are rethrown as BinaryStorageException with the cause attached.
            throw new BinaryStorageException("Failed to read " + url, e);
        }
    }
}
