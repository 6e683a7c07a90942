/*
 * Handles uploads, reads and deletes on top of the V1 base. Files are put straight to their given
 * key. Streams whose checksum is not known in advance are first put under a random temporary key,
 * then copied server-side to a key derived from their SHA-1, and the temporary object is deleted.
 * A file larger than the multipart limit goes through a TransferManager when more than one thread
 * is configured; other files use a single putObject. SSE-KMS parameters, when present, are set on
 * every put and copy, and a SlowDown error is ignored if the target object already exists.
 */
package org.jalrenor.type.s3.service;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.type.s3.SseKmsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V1 client for S3 service operations.
 *
 */
class S3StorageServiceV1Client extends S3StorageServiceV1Base {
    private static final Logger log = LoggerFactory.getLogger(S3StorageServiceV1Client.class);
    /**
     * Size threshold in bytes: it sets the TransferManager's multipart threshold and decides in
     * addFile whether that manager is used.
     */
    private final long multiPartLimit;
    /**
     * Null when transferManagerThreads is 1 or less; addFile then always uses a single putObject.
     */
    private final TransferManager transferManager;
    /**
     * May be null, so each request checks it before setting encryption parameters.
     */
    private final SSEAwsKeyManagementParams sseAwsKeyManagement;
    /**
     * Turns a name into the stored relative key; applied to both the temporary name and the SHA-1.
     */
    private final UnaryOperator<String> calculateRelativePath;
    private final Supplier<String> traceIdSource;
    private final StorageMetricRegistry storageMetricRegistry;

    S3StorageServiceV1Client(BinaryProviderBase binaryProvider, long multiPartLimit, String sseKmsId,
                             long multipartElementSize, final int transferManagerThreads, final UnaryOperator<String> calculateRelativePath,
                             final Supplier<String> traceIdSource, final StorageMetricRegistry metricRegistry) {
        super(binaryProvider);
        sseAwsKeyManagement = SseKmsUtils.buildSseParams(sseKmsId);
        this.multiPartLimit = multiPartLimit;
        this.calculateRelativePath = calculateRelativePath;
        this.traceIdSource = traceIdSource;
        this.storageMetricRegistry = metricRegistry;
        // Only a thread count above one builds a TransferManager.
        if (transferManagerThreads > 1) {
            TransferManagerBuilder transferManagerBuilder = TransferManagerBuilder.standard()
                .withMultipartUploadThreshold(multiPartLimit)
                .withExecutorFactory(() -> Executors.newFixedThreadPool(transferManagerThreads))
                .withS3Client(s3);
            // A value below zero keeps the SDK's default minimum part size.
            if (multipartElementSize > -1) {
                transferManagerBuilder.withMinimumUploadPartSize(multipartElementSize);
            }
            transferManager = transferManagerBuilder
                .build();
        } else {
            transferManager = null;
        }
    }

    @Override
    public void addFile(BinaryStream binaryStream, String relativePath) {
        // The stream must be a PreProcessChecksumBinaryStream, or the cast throws; the upload
        // reads from its file on disk.
        final File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketResolver.resolve(relativePath), relativePath, file);
        if (sseAwsKeyManagement != null) {
            putObjectRequest.setSSEAwsKeyManagementParams(sseAwsKeyManagement);
        }
        String storageClass = getStorageClassHeader(binaryStream);
        // A null or empty storage class leaves the bucket's default in place.
        if (storageClass != null && !storageClass.isEmpty()) {
            putObjectRequest.setStorageClass(storageClass);
        }
        final long startMillis = System.currentTimeMillis();
        // With a 100 MB limit and a manager, a 150 MB file uses multipart upload; without a
        // manager, or at exactly 100 MB, it uses a single put.
        if (transferManager != null && binaryStream.getLength() > multiPartLimit) {
            try {
                // The call blocks until the upload ends; the speed metric is recorded only on
                // success.
                transferManager.upload(putObjectRequest).waitForUploadResult();
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (InterruptedException e) {
                log.warn("Got interrupted while waiting for upload to complete", e);
                // The interrupt flag is restored before wrapping, so callers up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new BinaryStorageException("Interrupted while waiting for upload to complete", e);
            }
        } else {
            try {
                s3.putObject(putObjectRequest);
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (SdkClientException e) {
                if (e instanceof AmazonS3Exception s3exception) {
                    // The extra existence request is made only for SlowDown; every other error, or
                    // SlowDown on a missing object, is rethrown.
                    if ("SlowDown".equals(s3exception.getErrorCode()) && exists(relativePath)) {
                        // The object already exists at the target, so the SlowDown is only logged
                        log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", relativePath);
                        return;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public void addStream(final BinaryStream binaryStream, final long contentLength) {
        // The first hyphen of the UUID becomes a slash, so "aaaaaaaa-bbbb-…" becomes
        // "aaaaaaaa/bbbb-…". A suffix from the trace id and repository key is added, and the whole
        // name is length-limited before the key mapping.
        final String tempName = calculateRelativePath.apply(TmpFileHelper.limitFileNameFullLength("_pre_" +
            UUID.randomUUID().toString().replaceFirst("-", "/") + TmpFileHelper.buildSuffix(traceIdSource.get(),
            binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())
        )));
        // Stays null until the temporary upload succeeds; the catch block uses it to tell an
        // upload failure from a copy failure.
        String relativePath = null;
        try {
            addStream(contentLength, binaryStream.getStream(), tempName);
            // We need to move it
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);
            // Source and target are resolved separately, so the copy may cross buckets.
            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketResolver.resolve(tempName), tempName, bucketResolver.resolve(relativePath), relativePath);
            if (sseAwsKeyManagement != null) {
                copyObjectRequest.setSSEAwsKeyManagementParams(sseAwsKeyManagement);
            }
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequest.setStorageClass(storageClass);
            }
            // The timed metric wraps only the server-side copy.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration, () -> s3.copyObject(copyObjectRequest));
        } catch (SdkClientException e) {
            // SlowDown is tolerated only at the copy stage; during the temporary upload
            // relativePath is still null, so the error is wrapped and thrown.
            if (relativePath != null && e instanceof AmazonS3Exception s3exception) {
                if ("SlowDown".equals(s3exception.getErrorCode()) && exists(relativePath)) {
                    // The object already exists at the target, so the SlowDown is only logged
                    log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName, relativePath);
                    return;
                }
            }
            String message = relativePath == null ? String.format("Failed to upload binary %s", tempName) : String.format("Unable to copy binary %s to correct location %s", tempName, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, e);
            // Every SDK client error is wrapped as a BinaryStorageException after logging.
            throw new BinaryStorageException("Failed during addStream to bucket", e);
        } finally {
            // Cleaning up by deleting the temp file
            log.debug("Deleting temporary file at {}", tempName);
            try {
                // Runs after success, failure and the SlowDown return alike; a service error here
                // is only logged, so cleanup never replaces the main outcome.
                s3.deleteObject(bucketResolver.resolve(tempName), tempName);
            } catch (AmazonServiceException e) {
                // Best effort deletion
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, e);
            }
        }
    }

    /**
     * Setting the content length up front lets the SDK stream the body rather than buffer it to
     * learn its size. This path always makes a single put and sets no storage class.
     */
    private void addStream(long contentLength, InputStream stream, String randomName) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(contentLength);
        log.debug("Uploading file to temporary location: {} in S3", randomName);
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketResolver.resolve(randomName), randomName, stream, metadata);
        if (sseAwsKeyManagement != null) {
            putObjectRequest.setSSEAwsKeyManagementParams(sseAwsKeyManagement);
        }
        long startMillis = System.currentTimeMillis();
        PutObjectResult putObjectResult = s3.putObject(putObjectRequest);
        log.debug("Binary upload finished successfully with MD5: {}", putObjectResult.getContentMd5());
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, contentLength, startMillis);
    }

    @Override
    public boolean delete(final String key) {
        s3.deleteObject(bucketResolver.resolve(key), key);
        // Returns true whenever deleteObject throws nothing.
        return true;
    }

    @Override
    public InputStream getStream(final String key) {
        return s3.getObject(bucketResolver.resolve(key), key).getObjectContent();
    }

    @Override
    public InputStream getStream(String key, CloudBinaryProvider.ParsedRange range) {
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucketResolver.resolve(key), key);
        // With no range the whole object is read. With no count, it reads from the offset to the
        // end. Otherwise the inclusive end is offset + count − 1, so offset 100 with count 50
        // reads bytes 100–149.
        if (range != null) {
            if (range.count() == null) {
                getObjectRequest.setRange(range.offset());
            } else {
                getObjectRequest.setRange(range.offset(), range.offset() + range.count() - 1);
            }
        }
        return s3.getObject(getObjectRequest).getObjectContent();
    }

    @Override
    public void shutDown() {
        if (transferManager != null) {
            // Passing true also shuts down the S3 client that this object shares with the base
            // class.
            transferManager.shutdownNow(true);
        }
    }
}
