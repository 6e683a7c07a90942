/*
 * Moves object bytes over plain HTTP with signed URLs, and inherits delete, copy, listing and
 * signing from GoogleSdkClient. Each transfer first asks the inherited generateSignedUrl, which
 * retries signing failures, for a URL limited to one HTTP method and to
 * internalSignedUrlExpirySeconds. It then runs the request on the shared pooled httpClient.
 * Uploads are checked by MD5, downloads retry server errors with the inherited retry helpers, and
 * close shuts the SDK service before the HTTP client.
 */
package org.jalrenor.type.googlecloud;

import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.metrics.StorageHttpPoolMetricHelper;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;

@Slf4j
public class GoogleHttpClient extends GoogleSdkClient {
    /**
     * Prefix of the x-goog-hash response value that carries the base64 MD5; other values of that
     * header are skipped.
     */
    public static final String MD5 = "md5=";
    public static final String X_GOOG_HASH = "x-goog-hash";
    private final CloseableHttpClient httpClient;
    /**
     * Lifetime of every URL this class signs for its own requests; each call signs a fresh URL.
     */
    private final int internalSignedUrlExpirySeconds;
    /**
     * Provider label attached to the pool metrics collected in getMetrics.
     */
    private final String providerId;

    public GoogleHttpClient(Storage googleService, CloseableHttpClient httpClient, String bucketName,
                            int internalSignedUrlExpirySeconds, String providerId,
                            int retryInterval, int maxRetries, boolean useChunkedCopy, Long copyChunkSizeMB) {
        super(googleService, bucketName, retryInterval, maxRetries, useChunkedCopy, copyChunkSizeMB);
        this.httpClient = httpClient;
        this.internalSignedUrlExpirySeconds = internalSignedUrlExpirySeconds;
        this.providerId = providerId;
    }

    /**
     * The caller's hex MD5 is turned into base64 and signed into the URL with withMd5, so the PUT
     * must send the same value as Content-MD5; likewise the storage-class header is signed as an
     * extension header and is sent unchanged. A 429 answer counts as success when the object is
     * then found at destPath; any other non-2xx status becomes a BinaryStorageException.
     */
    @Override
    public void addFile(File file, String destPath, String md5, StorageClass storageClass) throws IOException {
        log.debug("Upload file to: {}", destPath);
        String md5Base64 = fromHexToBase64(md5);
        BlobInfo.Builder builder = BlobInfo.newBuilder(getBucketName(), destPath).setMd5(md5Base64);
        if (storageClass != null) {
            builder.setStorageClass(storageClass);
        }
        BlobInfo blobInfo = builder.build();
        final String signedUrl;
        if (storageClass != null) {
            signedUrl = generateSignedUrl(
                    blobInfo,
                    internalSignedUrlExpirySeconds,
                    Storage.SignUrlOption.httpMethod(HttpMethod.PUT),
                    Storage.SignUrlOption.withMd5(),
                    Storage.SignUrlOption.withExtHeaders(Map.of("x-goog-storage-class", storageClass.name()))
            ).toString();
        } else {
            signedUrl = generateSignedUrl(
                    blobInfo,
                    internalSignedUrlExpirySeconds,
                    Storage.SignUrlOption.httpMethod(HttpMethod.PUT),
                    Storage.SignUrlOption.withMd5()
            ).toString();
        }

        HttpPut request = new HttpPut(signedUrl);
        request.addHeader("Content-MD5", md5Base64);
        if (storageClass != null) {
            // Matches the header signed into the URL in the storage-class branch above; both
            // depend on the same null check.
            request.addHeader("x-goog-storage-class", storageClass.name());
        }
        request.setEntity(new FileEntity(file));

        // The response is closed right away; its status line stays readable afterwards
        CloseableHttpResponse httpResponse;
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            httpResponse = response;
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        if (isRateLimitAndPathExist(destPath, statusCode)) {
            return;
        }
        if (!isSuccessfulResponseCode(statusCode)) {
            log.debug("Failed to upload binary");
            throw new BinaryStorageException(String.format("Failed to upload using signed URL with error code: %d, reason: %s",
                    statusCode, httpResponse.getStatusLine().getReasonPhrase()));
        }
        log.debug("Successfully Uploaded file to: {}", destPath);
    }

    /**
     * Uploads without a caller MD5, so only the method is signed. The returned hex MD5 comes from
     * the first x-goog-hash value starting with md5=; if the service sends none, null is returned
     * after the response is closed.
     */
    @Override
    public String addStream(InputStream inputStream, String destPath) throws IOException {
        log.debug("Uploading file to temp location: {}", destPath);

        BlobInfo blobInfo = BlobInfo.newBuilder(getBucketName(), destPath).build();
        String signedUrl = generateSignedUrl(blobInfo, internalSignedUrlExpirySeconds, Storage.SignUrlOption.httpMethod(HttpMethod.PUT)).toString();
        HttpPut request = new HttpPut(signedUrl);
        request.setEntity(new InputStreamEntity(inputStream));

        try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (!isSuccessfulResponseCode(statusCode)) {
                throw new BinaryStorageException(String.format("Failed to upload using signed URL with error code: %d, reason: %s",
                        statusCode, httpResponse.getStatusLine().getReasonPhrase()));
            }
            log.debug("Finished uploading file: {}", destPath);
            Header[] headers = httpResponse.getHeaders(X_GOOG_HASH);
            // A value of md5= followed by 24 base64 characters loses its prefix and decodes to 16
            // bytes, which getMd5ToHexString renders as 32 hex characters.
            List<String> md5Values = Arrays.stream(headers)
                    .map(NameValuePair::getValue)
                    .filter(header -> StringUtils.startsWith(header, MD5))
                    .toList();
            if (!md5Values.isEmpty()) {
                return getMd5ToHexString(StringUtils.removeStart(md5Values.getFirst(), MD5));
            }
        }
        log.trace("Missing file MD5");
        return null;
    }

    /**
     * Each attempt signs a fresh GET URL. On 2xx the response stays open because the returned
     * stream reads from its entity. 404 and 416 fail at once; 500, 502, 503 and 504 are retried;
     * any other status sets retryCount past maxRetries to leave the loop and reach the final
     * exception. With maxRetries 2, three 503s give retryCount 1, 2, 3, and the loop ends after
     * the third request.
     */
    @Override
    public InputStream getStream(String fullPath, CloudBinaryProvider.ParsedRange range) throws IOException {
        int retryCount = 0;
        BlobInfo blobInfo = BlobInfo.newBuilder(getBucketName(), fullPath).build();
        CloseableHttpResponse httpResponse;
        int statusCode;
        do {
            String signedUrl = generateSignedUrl(blobInfo, internalSignedUrlExpirySeconds, Storage.SignUrlOption.httpMethod(HttpMethod.GET)).toString();
            HttpGet get = buildHttpGetRequest(range, signedUrl);
            httpResponse = httpClient.execute(get);
            statusCode = httpResponse.getStatusLine().getStatusCode();

            if (isSuccessfulResponseCode(statusCode)) {
                // Return response content
                return httpResponse.getEntity().getContent();
            } else {
                // Release connection back to pool if unsuccessful
                IOUtils.closeQuietly(httpResponse);
                switch (statusCode) {
                    case HttpStatus.SC_NOT_FOUND -> {
                        throw new BinaryNotFoundException("Couldn't find binary on bucket");
                    }
                    case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE -> {
                        throw new BinaryStorageException("The requested range is not satisfiable");
                    }
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR, HttpStatus.SC_BAD_GATEWAY,
                            HttpStatus.SC_SERVICE_UNAVAILABLE, HttpStatus.SC_GATEWAY_TIMEOUT -> {
                        // sleepBetweenRetries skips the delay once retryCount exceeds maxRetries,
                        // so the last failure exits without waiting.
                        retryCount++;
                        Exception exceptionForLog = new Exception("Received: " + httpResponse.getStatusLine());
                        retryLogMessage(retryCount, "Failed to reach signed url", exceptionForLog);
                        sleepBetweenRetries(retryCount);
                    }
                    default -> retryCount = maxRetries + 1;
                }
            }
        } while (retryCount <= maxRetries);

        // Built from the last response, already closed above; only its status line is read.
        throw new BinaryStorageException(String.format("Failed to download using signed URL with error code: %d, reason: %s",
                statusCode, httpResponse.getStatusLine().getReasonPhrase()));
    }

    /**
     * HTTP byte ranges have an inclusive end, hence the minus one: offset 100 and count 50 give
     * bytes=100-149, while a null count gives bytes=100- for everything from the offset on.
     */
    private static HttpGet buildHttpGetRequest(CloudBinaryProvider.ParsedRange range, String signedUrl) {
        HttpGet get = new HttpGet(signedUrl);
        if (range != null) {
            StringBuilder rangeHeader = new StringBuilder("bytes=");
            rangeHeader.append(range.offset());
            rangeHeader.append("-");
            if (range.count() != null) {
                rangeHeader.append(range.offset() + range.count() - 1);
            }
            get.addHeader("Range", rangeHeader.toString());
        }
        return get;
    }

    /**
     * Pool statistics are only reachable through the decorator's connection manager; any other
     * client type reports no metrics.
     */
    @Override
    public List<Metric> getMetrics() {
        if (httpClient instanceof CloseableHttpClientDecorator decorator) {
            PoolingHttpClientConnectionManager httpPoolManager = decorator.getClientConnectionManager();
            return StorageHttpPoolMetricHelper.collect(httpPoolManager, "gcp_pool", providerId);
        }
        return List.of();
    }

    /**
     * The SDK service is closed first; an IOException from the HTTP client is logged instead of
     * propagated.
     */
    @Override
    public void close() {
        super.close();
        try {
            httpClient.close();
        } catch (IOException e) {
            log.error("Failed to close google http client", e);
        }
    }

    /**
     * Decodes the base64 digest and prints each byte as two lowercase hex digits; the & 0xff keeps
     * negative bytes from printing sign-extended, so byte -1 becomes ff.
     */
    private String getMd5ToHexString(String googleEncodedMd5) {
        byte[] decodedMd5 = Base64.getDecoder().decode(googleEncodedMd5);
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : decodedMd5) {
            stringBuilder.append(String.format("%02x", b & 0xff));
        }
        return stringBuilder.toString();
    }

    /**
     * Any 2xx status counts as success, for example 200, or 206 for a ranged read.
     */
    private boolean isSuccessfulResponseCode(int status) {
        return 200 <= status && status <= 299;
    }

    /**
     * Parses the hex digest into raw bytes and base64-encodes them: 32 hex characters give 16
     * bytes and a 24-character string. Invalid hex is logged and yields an empty string instead of
     * an exception.
     */
    private String fromHexToBase64(String md5) {
        try {
            return org.apache.commons.codec.binary.Base64.encodeBase64String(Hex.decodeHex(md5.toCharArray()));
        } catch (DecoderException e) {
            log.warn("Failed to convert md5 from Hex to Base64: {} ", e.getMessage());
            return "";
        }
    }
}
