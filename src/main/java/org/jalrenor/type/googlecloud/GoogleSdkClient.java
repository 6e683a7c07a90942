/*
 * Performs every GoogleClient operation through the Storage SDK against the single bucket held in
 * bucketName. Uploads, downloads and deletes are single SDK calls. Copy and generateSignedUrl loop
 * with retryLogMessage and sleepBetweenRetries, which GoogleHttpClient also uses. When a copy or
 * upload fails with 429, or a copy times out on the socket, isExist decides whether the object
 * already reached its target, and if it did the call counts as successful.
 */
package org.jalrenor.type.googlecloud;

import com.google.api.gax.paging.Page;
import com.google.auth.ServiceAccountSigner;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.CopyWriter;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.springframework.http.HttpStatus;

/**
 * Lombok builds the constructor from the fields in declaration order, which is the argument order
 * GoogleHttpClient passes to super; the generated getters include getBucketName, used there.
 */
@AllArgsConstructor
@Getter
@Slf4j
public class GoogleSdkClient implements GoogleClient {
    private final Storage googleService;
    private final String bucketName;
    /**
     * Fixed delay in milliseconds before each retry; zero or less disables sleeping.
     */
    protected final int retryInterval;
    /**
     * Retries after the first attempt, so an operation is tried at most maxRetries + 1 times.
     */
    protected final int maxRetries;
    /**
     * Selects whether copy drives the whole rewrite through getResult or judges the first response
     * alone.
     */
    private final boolean useChunkedCopy;
    /**
     * Null keeps the SDK's own chunk size for copy requests.
     */
    private final Long copyChunkSizeMB;

    /**
     * createFrom uploads from the file path; an invalid hex md5 makes parseHex throw
     * IllegalArgumentException before any upload. A 429 is swallowed only if the object then
     * exists; every other StorageException propagates.
     */
    @Override
    public void addFile(File file, String destPath, String md5, StorageClass storageClass) throws IOException {
        // md5 comes as hex, as in the HTTP subclass; the service expects base64 of the raw digest.
        BlobInfo.Builder builder = BlobInfo.newBuilder(bucketName, destPath).setMd5(Base64.getEncoder().encodeToString(HexFormat.of().parseHex(md5)));
        if (storageClass != null) {
            builder.setStorageClass(storageClass);
        }
        BlobInfo blobInfo = builder.build();
        log.debug("Uploading file to path: {}", destPath);
        try {
            googleService.createFrom(blobInfo, file.toPath());
            log.debug("Finished uploading to: {}", destPath);
        } catch (StorageException sex) {
            if (isRateLimitAndPathExist(destPath, sex.getCode())) {
                return;
            }
            throw sex;
        }
    }

    /**
     * The try-with-resources closes the caller's stream once the upload ends or fails; the MD5
     * returned is the one the service computed for the stored object, in hex.
     */
    @Override
    public String addStream(InputStream inputStream, String destPath) throws IOException {
        BlobInfo tempFileBlobInfo = BlobInfo.newBuilder(bucketName, destPath).build();
        log.debug("Uploading file to temp location: {}", destPath);
        try (inputStream) {
            Blob tempFileBlob = googleService.createFrom(tempFileBlobInfo, inputStream);
            log.debug("Finished uploading file: {}", destPath);
            return tempFileBlob.getMd5ToHexString();
        }
    }

    /**
     * Existence is checked first, so a missing object raises BinaryNotFoundException. For a range
     * the object is fetched again to compare its size: with size 1000, offset 1000 fails and
     * offset 999 passes. seek moves to the offset and limit sets an exclusive end position, so
     * offset 100 and count 50 read bytes 100 to 149; a null count reads to the end.
     */
    @Override
    public InputStream getStream(String fullPath, CloudBinaryProvider.ParsedRange range) throws IOException {
        if (isExist(fullPath)) {
            log.trace("Downloading for: {}", fullPath);

            //Check range before downloading if it's out of file size
            if (range != null) {
                Blob blob = googleService.get(bucketName, fullPath);
                if (blob != null && range.offset() >= blob.getSize()) {
                    throw new IOException(String.format("Range request out of bounds: offset %d is beyond file size %d for path '%s'",
                            range.offset(), blob.getSize(), fullPath));
                }
            }
            ReadChannel readChannel = googleService.reader(bucketName, fullPath);
            if (range != null) {
                try {
                    readChannel.seek(range.offset());
                    if (range.count() != null) {
                        readChannel.limit(range.offset() + range.count());
                    }
                } catch (Exception seekException) {
                    // The channel is closed when positioning fails so it is not left open, then
                    // the original exception is rethrown.
                    readChannel.close();
                    throw seekException;
                }
            }
            return Channels.newInputStream(readChannel);
        } else {
            log.trace("File not found: {}", fullPath);
            throw new BinaryNotFoundException("File not found: " + fullPath);
        }
    }

    @Override
    public boolean delete(String fullPath) {
        log.debug("Deleting from bucket {}: '{}'", bucketName, fullPath);
        boolean isDelete = googleService.delete(bucketName, fullPath);
        log.debug("Deleted from bucket {}: '{}'", bucketName, fullPath);
        return isDelete;
    }

    @Override
    public boolean isExist(String fullPath) {
        // get returns null for an absent object, which maps to false.
        return googleService.get(bucketName, fullPath) != null;
    }

    /**
     * The target stays in the source bucket and may take a new storage class. With useChunkedCopy,
     * getResult continues the rewrite until it completes; otherwise only the first response is
     * inspected and, if unfinished, the existence of destPath decides. A StorageException counts
     * as success on a 429 or a socket timeout if the target is present; otherwise it is retried,
     * and after maxRetries retries it is rethrown.
     */
    @Override
    public boolean copy(String srcPath, String destPath, StorageClass storageClass) {
        BlobInfo.Builder builder = BlobInfo.newBuilder(bucketName, destPath);
        if (storageClass != null) {
            builder.setStorageClass(storageClass);
        }
        BlobInfo finalFileBlobInfo = builder.build();
        Storage.CopyRequest.Builder copyRequestBuilder = new Storage.CopyRequest.Builder()
                .setSource(bucketName, srcPath)
                .setTarget(finalFileBlobInfo);
        if (copyChunkSizeMB != null) {
            copyRequestBuilder.setMegabytesCopiedPerChunk(copyChunkSizeMB);
        }
        Storage.CopyRequest copyRequest = copyRequestBuilder.build();

        log.debug("Copying '{}' to final location: '{}'", srcPath, destPath);
        int retryCount = 0;
        do {
            try {
                if (useChunkedCopy) {
                    return googleService.copy(copyRequest).getResult() != null;
                } else {
                    CopyWriter copyWriter = googleService.copy(copyRequest);
                    boolean isDone = copyWriter.isDone();
                    return isCopyEffectivelyComplete(srcPath, destPath, storageClass, isDone, copyWriter);
                }
            } catch (StorageException sex) {
                if (isRateLimitAndPathExist(destPath, sex.getCode())) {
                    return true;
                }
                if (isSocketTimeoutAndPathExist(destPath, sex)) {
                    return true;
                }
                retryCount++;
                retryLogMessage(retryCount, "Failed to copy file to: %s code: %s".formatted(destPath, sex.getCode()), sex);
                // No sleep happens on the final failure because sleepBetweenRetries skips counts
                // above maxRetries.
                sleepBetweenRetries(retryCount);
                if (retryCount > maxRetries) {
                    throw sex;
                }
            }
        } while (true);
    }

    /**
     * Only SigningException is retried; other failures from signUrl propagate at once. The expiry
     * is interpreted in seconds.
     */
    @Override
    public URL generateSignedUrl(BlobInfo blobInfo, int expiryInSeconds, Storage.SignUrlOption... options) {
        int retryCount = 0;
        do {
            log.trace("Generating signed Url. Attempt: {} out of {}", retryCount + 1, maxRetries);
            try {
                return googleService.signUrl(blobInfo, expiryInSeconds, TimeUnit.SECONDS, options);
            } catch (ServiceAccountSigner.SigningException sex) {
                retryCount++;
                retryLogMessage(retryCount, "Failed to generate signed URL", sex);
                sleepBetweenRetries(retryCount);
                if (retryCount > maxRetries) {
                    throw sex;
                }
            }
        } while (true);
    }

    /**
     * With maxRetries 3 and retryInterval 500, retryCount 2 yields the prefix Retrying 2/3, delay
     * 500 ms, while retryCount 4 yields No more retries.
     */
    protected void retryLogMessage(int retryCount, String msg, Exception e) {
        String retryPrefix = retryCount <= maxRetries ?
                "Retrying %d/%d, delay %d ms. Error: ".formatted(retryCount, maxRetries, retryInterval) :
                "No more retries. Error: ";
        ExceptionLogUtils.debugOrWarn(log, retryPrefix + msg, e);
    }

    protected void sleepBetweenRetries(int retryCount) {
        // On interruption the flag is restored and the method returns; the caller's loop still
        // goes on to its next attempt.
        if (retryCount <= maxRetries && retryInterval > 0) {
            try {
                log.debug("Sleeping for {} ms before retrying", retryInterval);
                TimeUnit.MILLISECONDS.sleep(retryInterval);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A slash is appended, so prefix logs matches logs/a but not logsArchive/a.
     */
    @Override
    public Page<Blob> listBlobs(String blobNamePrefix) {
        log.trace("Getting list of objects in {}", blobNamePrefix);
        return googleService.list(bucketName, Storage.BlobListOption.prefix(blobNamePrefix + "/"));
    }

    /**
     * Requests only bucket names and matches them by prefix, so callers see every bucket starting
     * with bucketNamePrefix.
     */
    @Override
    public Page<Bucket> listContainer(String bucketNamePrefix) {
        log.trace("Checking if container exists: {}", bucketNamePrefix);
        return googleService.list(
                Storage.BucketListOption.prefix(bucketNamePrefix),
                Storage.BucketListOption.fields(Storage.BucketField.NAME)
        );
    }

    /**
     * The parameter shadows the field, so the bucket created is the one named by the argument, not
     * this client's bucket.
     */
    @Override
    public void createContainer(String bucketName) {
        log.trace("Creating container: {}", bucketName);
        BucketInfo bucketInfo = BucketInfo.of(bucketName);
        googleService.create(bucketInfo);
        log.trace("Container created");
    }

    @Override
    public List<Metric> getMetrics() {
        return List.of();
    }

    /**
     * Failures while closing the SDK service are logged and not rethrown.
     */
    @Override
    public void close() {
        try {
            googleService.close();
        } catch (Exception e) {
            log.error("Failed to close Google Cloud Storage client", e);
        }
    }

    /**
     * Only status 429 triggers the existence check; any other code returns false without a lookup.
     * Both addFile variants and copy use it.
     */
    protected boolean isRateLimitAndPathExist(String finalPath, int code) {
        if (code == HttpStatus.TOO_MANY_REQUESTS.value()) {
            if (isExist(finalPath)) {
                log.info("Recovering from 429 Too Many Requests (rateLimit) in {}", finalPath);
                return true;
            } else {
                log.warn("Couldn't find binary in {} after rateLimit", finalPath);
            }
        }
        return false;
    }

    /**
     * Only a StorageException whose direct cause is a SocketTimeoutException qualifies; a timeout
     * nested deeper is not seen.
     */
    private boolean isSocketTimeoutAndPathExist(String finalPath, StorageException sex) {
        if (sex.getCause() instanceof SocketTimeoutException) {
            if (isExist(finalPath)) {
                log.info("Recovering from SocketTimeoutException in {}", finalPath);
                return true;
            } else {
                log.warn("Socket timeout while copying file. Consider setting copyChunkSizeMB to a lower value");
            }
        }
        return false;
    }

    /**
     * Returns true when the copy reported done or destPath already exists; otherwise it logs the
     * bytes copied against the blob size and returns false without retrying.
     */
    private boolean isCopyEffectivelyComplete(String srcPath, String destPath, StorageClass storageClass,
                                     boolean isDone, CopyWriter copyWriter) {
        if (isDone) {
            log.debug("Copied successfully '{}' to final location '{}' with StorageClass '{}'",
                    srcPath, destPath, storageClass);
            return true;
        }
        if (isExist(destPath)) {
            log.info("Recovering from !isDone in {}", destPath);
            return true;
        }
        log.warn("Copying '{}' to final location '{}' with StorageClass '{}'. TotalBytesCopied: '{}', blobSize: '{}'",
                srcPath, destPath, storageClass, copyWriter.getTotalBytesCopied(), copyWriter.getBlobSize());
        return false;
    }
}
