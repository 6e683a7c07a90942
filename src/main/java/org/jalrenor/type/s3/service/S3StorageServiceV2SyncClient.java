/*
 * Implements the S3 storage service on a synchronous AWS SDK v2 client and presigner, both built
 * from the binary provider's settings in the constructor. Every object operation first maps its
 * key to a bucket through the bucket resolver, so one service can spread keys over several
 * buckets. Stream uploads take two steps: the bytes go to a random temporary key, and then a
 * server-side copy moves them to a path derived from the stream's SHA-1, and the temporary key is
 * then deleted. Put and copy requests both get SSE-KMS settings from the same configured value,
 * and most remaining methods turn request records into SDK calls and wrap the responses back into
 * records.
 */
package org.jalrenor.type.s3.service;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.type.s3.PresignRequestGenerator;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.SseKmsUtils;
import org.jalrenor.type.s3.record.S3AbortMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CompleteMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartResultRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadResultRecord;
import org.jalrenor.type.s3.record.S3ListPartsRequestRecord;
import org.jalrenor.type.s3.record.S3ObjectMetadata;
import org.jalrenor.type.s3.record.S3ObjectRecord;
import org.jalrenor.type.s3.record.S3PartListingRecord;
import org.jalrenor.type.s3.record.S3RestoreObjectRequestRecord;
import org.jalrenor.type.s3.service.resolver.BucketResolver;
import org.jalrenor.type.s3.service.resolver.BucketResolverFactory;

import software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import software.amazon.awssdk.core.SdkPlugin;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

/**
 * This is a facade to call the AWS S3 using the SDK V2 synchronous client.
 */
@Slf4j
public class S3StorageServiceV2SyncClient implements S3StorageService {

    /**
     * Plugin to disable retries on a single S3 operation.
     */
    private static final SdkPlugin noRetriesPlugin = config -> config.overrideConfiguration(c -> c.retryStrategy(b -> b.maxAttempts(1)));

    /**
     * Used only for presigned GET and PUT URLs, and closed together with the client in shutDown.
     */
    private final S3Presigner s3Presigner;
    final S3Client syncClient;
    /**
     * Chooses the bucket for each key, so every object request resolves the bucket from the same
     * key it sends; only the two bucket-level methods take a bucket name directly.
     */
    protected final BucketResolver bucketResolver;
    /**
     * Turns a bare name (the temporary name or the SHA-1) into the full object key; it is not
     * final, so it can be replaced after construction.
     */
    UnaryOperator<String> calculateRelativePath;
    final Supplier<String> traceIdSource;
    final StorageMetricRegistry storageMetricRegistry;
    /**
     * Raw SSE-KMS setting; SseKmsUtils decides from it whether puts and the internal copy request
     * KMS encryption and which key id to send.
     */
    final String sseKmsId;
    private final boolean disableRetriesOnStreamUpload;

    /**
     * Creates the S3 client and presigner from the binary provider's settings
     *
     * @param binaryProvider       The {@link S3AwsBinaryProvider}
     */
    public S3StorageServiceV2SyncClient(@NonNull
                                        S3AwsBinaryProvider binaryProvider
    ) {
        // Method references keep reading the provider on each call, so the relative-path rule and
        // trace id come from the provider at use time, not at construction.
        this.calculateRelativePath = binaryProvider::getRelativePath;
        this.traceIdSource = binaryProvider::getContextTracingId;
        String bucketName = binaryProvider.getParam("bucketName");
        boolean useChecksumBucketRouting = binaryProvider.getBooleanParam("useChecksumBucketRouting");
        int folderPrefixLength = binaryProvider.getIntParam("rootFoldersNameLength");
        // The resolver is built from the base bucket name, the checksum-routing flag and the root
        // folder name length, and it must exist before any request is built.
        this.bucketResolver = BucketResolverFactory.createBucketResolver(bucketName, useChecksumBucketRouting, folderPrefixLength);
        this.sseKmsId = binaryProvider.getParam("server-side-encryption-aws-kms");
        this.storageMetricRegistry = binaryProvider.getStorageMetricRegistry();
        this.disableRetriesOnStreamUpload = binaryProvider.getBooleanParam("disableRetriesOnStreamUpload");
        // The client and presigner are created last, after all settings they do not need are read;
        // shutDown must later close both.
        this.syncClient = S3ClientV2Builder.createS3Client(binaryProvider);
        this.s3Presigner = S3ClientV2Builder.createS3Presigner(binaryProvider);
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        try {
            // Sends HEAD to the given bucket name as is, without the resolver.
            HeadBucketResponse headBucketResponse = syncClient.headBucket(HeadBucketRequest.builder()
                    .bucket(bucketName)
                    .build()
            );
            return headBucketResponse.sdkHttpResponse().isSuccessful();
        } catch (NoSuchBucketException noSuchBucketException) {
            // Only a missing bucket maps to false; any other S3 or client error, such as one
            // caused by denied access, propagates to the caller.
            return false;
        }
    }

    @Override
    public void createBucket(String bucketName) {
        syncClient.createBucket(CreateBucketRequest.builder()
                .bucket(bucketName)
                .build());
    }

    @Override
    public boolean exists(String path) {
        try {
            // Uses a HEAD request through getObjectMetadata; only NoSuchKeyException becomes
            // false, so other failures still throw from here.
            getObjectMetadata(path);
            return true;
        } catch (NoSuchKeyException ex) {
            return false;
        }
    }

    /**
     * The file is already stored locally, we just need to upload it to the cloud
     *
     * @param binaryStream the attached binary stream to upload
     * @param path         the relative path for the binary to be added
     */
    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        try {
            // Requires the stream to be a PreProcessChecksumBinaryStream backed by a local file;
            // any other type fails with a ClassCastException that the S3Exception handler does not
            // catch.
            PreProcessChecksumBinaryStream preProcessChecksumBinaryStream = (PreProcessChecksumBinaryStream) binaryStream;
            File fileChunk = preProcessChecksumBinaryStream.getFile();

            // The helper does not set the key, so it is added here; the bucket and encryption come
            // from the helper.
            PutObjectRequest.Builder putRequestBuilder = getPutObjectRequestBuilder(path).key(path);
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                putRequestBuilder.storageClass(storageClass);
            }
            syncClient.putObject(putRequestBuilder.build(), RequestBody.fromFile(fileChunk));
        } catch (S3Exception s3Exception) {
            // A throttling error counts as success only when an object is already found at the
            // path; that check is itself an S3 call and can throw.
            if (s3Exception.isThrottlingException() && exists(path)) {
                log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", path);
            } else {
                throw s3Exception;
            }
        }
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // Builds a unique temporary key: "_pre_" plus a UUID whose first dash becomes a slash,
        // plus a suffix from the trace id and the repository key header, with the full length
        // limited. For example, a UUID of 1b4e28ba-2fa1-11d2-883f-0016d3cca427 gives
        // _pre_1b4e28ba/2fa1-11d2-883f-0016d3cca427 followed by the suffix, then the relative-path
        // rule is applied.
        String tempName = calculateRelativePath.apply(TmpFileHelper.limitFileNameFullLength(
                "_pre_" +
                        UUID.randomUUID().toString().replaceFirst("-", "/") +
                        TmpFileHelper.buildSuffix(traceIdSource.get(),
                                binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))
        ));
        // Stays null until the upload succeeds, so the catch block can tell a failed upload from a
        // failed copy.
        String finalPath = null;

        try {
            addStreamToRandomKey(contentLength, binaryStream.getStream(), tempName);

            // The permanent key is built from the stream's SHA-1 and asked for only after the
            // upload has consumed the stream.
            finalPath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", finalPath);
            // Source and destination may resolve to different buckets, because the resolver works
            // on each key separately.
            CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder()
                    .sourceBucket(bucketResolver.resolve(tempName))
                    .sourceKey(tempName)
                    .destinationBucket(bucketResolver.resolve(finalPath))
                    .destinationKey(finalPath);

            // Add SSE KMS if configured
            if (SseKmsUtils.isSseKmsEnabled(sseKmsId)) {
                copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                String kmsKeyId = SseKmsUtils.resolveKmsKeyId(sseKmsId);
                if (kmsKeyId != null) {
                    copyObjectRequestBuilder.ssekmsKeyId(kmsKeyId);
                }
            }
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequestBuilder.storageClass(storageClass);
            }

            // The copy runs inside the metric timer, so internalCopyDuration measures only the
            // server-side move.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration, () -> syncClient.copyObject(copyObjectRequestBuilder.build()));
        } catch (SdkException ex) {
            // The throttling shortcut applies only to service errors during the copy; client-side
            // SDK errors and upload failures always take the failure path.
            if (finalPath != null && ex instanceof SdkServiceException s3Exception) {
                if (s3Exception.isThrottlingException() && exists(finalPath)) {
                    log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName, finalPath);
                    // Returning here still runs the finally block, so the temporary key is deleted
                    // even when the copy is skipped.
                    return;
                }
            }
            String details = finalPath == null ? String.format("Unable to upload binary %s", tempName) :
                    String.format("Unable to copy binary %s to location %s", tempName, finalPath);
            ExceptionLogUtils.debugOrWarn(log, details, ex);
            // Every other SDK failure is logged at debug or warn level and rethrown wrapped, with
            // the original as the cause.
            throw new BinaryStorageException("Failed during addStream to bucket ", ex);
        } finally {
            log.debug("Deleting temporary file at {}", tempName);
            // Runs on success and on every failure, including a failed upload where the temporary
            // key may not exist; a delete error is only logged, so it never hides the main result
            // or exception.
            try {
                DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                        .bucket(bucketResolver.resolve(tempName))
                        .key(tempName)
                        .build();
                syncClient.deleteObject(deleteObjectRequest);
            } catch (SdkException ex) {
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, ex);
            }
        }
    }

    /**
     * Takes ownership of inputStream and always closes it, whether the put succeeds or throws.
     */
    void addStreamToRandomKey(long contentLength, InputStream inputStream, String tempName) {
        log.debug("Uploading file to temporary location: {} in S3", tempName);

        // contentLength must match the bytes the stream supplies, since the same value is sent as
        // the object length and passed to RequestBody.
        PutObjectRequest.Builder putObjectRequestBuilder = getPutObjectRequestBuilder(tempName)
                .contentLength(contentLength)
                .key(tempName);
        // When enabled, a per-request plugin limits the retry strategy to one attempt, so a failed
        // stream upload surfaces at once instead of being retried by the client.
        if (disableRetriesOnStreamUpload) {
            putObjectRequestBuilder.overrideConfiguration(AwsRequestOverrideConfiguration.builder()
                    .addPlugin(noRetriesPlugin)
                    .build());
        }
        PutObjectRequest putObjectRequest = putObjectRequestBuilder.build();
        // The start time is taken just before the put, and the speed metric is recorded only after
        // a successful upload; a failed upload leaves it untouched.
        long startUploadTime = System.currentTimeMillis();
        try {
            PutObjectResponse putObjectResponse = syncClient.putObject(putObjectRequest, RequestBody.fromInputStream(inputStream, contentLength));
            log.debug("Binary upload finished successfully with SHA1: {}", putObjectResponse.checksumSHA1());
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, contentLength, startUploadTime);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public boolean delete(String path) {
        // Returns the HTTP success flag of the delete response; S3 errors throw instead of
        // returning false.
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                .bucket(bucketResolver.resolve(path))
                .key(path)
                .build();
        DeleteObjectResponse deleteObjectResponse = syncClient.deleteObject(deleteObjectRequest);
        return deleteObjectResponse.sdkHttpResponse().isSuccessful();
    }

    @Override
    public InputStream getStream(String path) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketResolver.resolve(path))
                .key(path)
                .build();
        // The caller owns the returned response stream and must close it to release the HTTP
        // connection.
        return syncClient.getObject(getObjectRequest);
    }

    @Override
    public InputStream getStream(String path, CloudBinaryProvider.ParsedRange range) {
        GetObjectRequest.Builder requestBuilder = GetObjectRequest.builder()
                .bucket(bucketResolver.resolve(path))
                .key(path);

        // A null range, or a blank range string, reads the whole object.
        if (range != null) {
            String rangeString = buildRangeString(range);
            if (StringUtils.isNotBlank(rangeString)) {
                requestBuilder.range(rangeString);
            }
        }

        return syncClient.getObject(requestBuilder.build());
    }

    /**
     * HTTP byte ranges are inclusive at both ends, hence the minus one. For example, offset 100
     * with count 50 gives bytes=100-149, and offset 100 with no count gives bytes=100-.
     */
    private String buildRangeString(CloudBinaryProvider.ParsedRange range) {
        if (range.count() == null) {
            // Open-ended: bytes=X-
            return String.format("bytes=%d-", range.offset());
        } else {
            // Full range: bytes=X-Y
            long start = range.offset();
            long end = start + range.count() - 1;
            return String.format("bytes=%d-%d", start, end);
        }
    }

    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                .bucket(bucketResolver.resolve(key))
                .key(key)
                .build();
        // A missing key makes headObject throw NoSuchKeyException, which exists relies on.
        HeadObjectResponse headObjectResponse = syncClient.headObject(headObjectRequest);
        log.debug("headObjectResponse.restore(): {}", headObjectResponse.restore());
        // Three states: null when the response has no restore header, true while a restore is
        // still running, and false when the header is present without ongoing-request="true".
        Boolean ongoingRestore = headObjectResponse.restore() == null ? null : headObjectResponse.restore()
                .contains("ongoing-request=\"true\"");
        // Storage class and encryption are null when the response does not carry them.
        return new S3ObjectMetadata(
                headObjectResponse.storageClass() != null ? headObjectResponse.storageClass().name() : null,
                ongoingRestore,
                headObjectResponse.contentLength(),
                headObjectResponse.serverSideEncryption() != null ? headObjectResponse.serverSideEncryption().toString() : null,
                headObjectResponse.ssekmsKeyId()
        );
    }

    @Override
    public void listObjects(String rootFolder, int skipFirst, Predicate<S3ObjectRecord> filterFunction, Consumer<S3ObjectRecord> objectProcessor) {
        // A one-element array so the lambda below can update the count; only objects that pass the
        // filter are counted.
        int[] skippedObjectsCount = {0};

        ListObjectsV2Request listObjectsV2Request = ListObjectsV2Request.builder()
                .bucket(bucketResolver.resolve(rootFolder))
                .prefix(rootFolder)
                .build();

        // The paginator fetches further pages lazily as the stream is consumed, so a large listing
        // is never held in memory at once.
        ListObjectsV2Iterable listObjectsV2Iterable = syncClient.listObjectsV2Paginator(listObjectsV2Request);

        listObjectsV2Iterable.stream().forEach(response -> response
                .contents()
                .forEach(s3Object -> {
                    S3ObjectRecord s3ObjectRecord = S3ObjectRecord.valueOf(s3Object);
                    // Skipping counts only matching objects. For example, with skipFirst 2 the
                    // first two matches are passed over and the third and later ones go to
                    // objectProcessor; skipFirst 0 or less processes every match.
                    if (filterFunction.test(s3ObjectRecord)) {
                        skippedObjectsCount[0]++;
                        if (skippedObjectsCount[0] > skipFirst) {
                            objectProcessor.accept(s3ObjectRecord);
                        } else {
                            log.trace("Object {} was skipped because the parameter skipBlobs was set to {}", s3ObjectRecord.key(), skipFirst);
                        }
                    } else {
                        log.trace("Object {} was skipped because of the filter function", s3ObjectRecord.key());
                    }
                }));
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord restoreObjectRequestRecord) {
        syncClient.restoreObject(restoreObjectRequestRecord.toRestoreObjectRequestV2());
    }

    @Override
    public URL generatePresignedUrl(PresignRequestGenerator generator) {
        // Only GET and PUT can be presigned; any other method throws IllegalStateException.
        return switch (generator.resolveHttpMethod()) {
            case GET -> s3Presigner.presignGetObject(generator.toGetObjectPresignRequest()).url();
            case PUT -> s3Presigner.presignPutObject(generator.toPutObjectPresignRequest()).url();
            default -> throw new IllegalStateException("Unexpected value: " + generator.resolveHttpMethod());
        };
    }

    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord requestRecord) {
        // The upload id and related data in the response are wrapped in a record; later part,
        // complete, abort and list calls need that upload id.
        CreateMultipartUploadResponse result = syncClient.createMultipartUpload(requestRecord.toCreateMultipartUploadRequest());
        return S3InitiateMultipartUploadResultRecord.valueOf(result);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord requestRecord) {
        // The record must list the uploaded parts for the multipart upload to be finished; errors
        // propagate unchanged.
        syncClient.completeMultipartUpload(requestRecord.toCompleteMultipartUploadRequestV2());
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord requestRecord) {
        // Abort, list, copy-part and copy-object are direct pass-throughs with no bucket
        // resolution here, so the request records must already carry the bucket.
        syncClient.abortMultipartUpload(requestRecord.toAbortMultipartUploadRequestV2());
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord requestRecord) {
        ListPartsResponse listPartsV2 = syncClient.listParts(requestRecord.toListPartsRequestV2());
        return S3PartListingRecord.valueOf(listPartsV2);
    }

    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord requestRecord) {
        UploadPartCopyResponse uploadPartCopyResponse = syncClient.uploadPartCopy(requestRecord.toUploadPartCopyRequest());
        // The part number comes from the request record and is stored with the copy result.
        return S3CopyPartResultRecord.valueOf(uploadPartCopyResponse, requestRecord.partNumber());
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord requestRecord) {
        syncClient.copyObject(requestRecord.toCopyObjectRequestV2());
    }

    @Override
    public void shutDown() {
        // Closes both SDK objects, so the service must not be used afterwards.
        syncClient.close();
        s3Presigner.close();
    }

    /**
     * Sets only the resolved bucket and encryption; callers must add the key and any length or
     * storage class themselves.
     */
    protected PutObjectRequest.Builder getPutObjectRequestBuilder(String binaryName) {
        PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder().bucket(bucketResolver.resolve(binaryName));
        // Add SSE KMS if configured
        if (SseKmsUtils.isSseKmsEnabled(sseKmsId)) {
            putRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            String kmsKeyId = SseKmsUtils.resolveKmsKeyId(sseKmsId);
            if (kmsKeyId != null) {
                putRequestBuilder.ssekmsKeyId(kmsKeyId);
            }
        }
        return putRequestBuilder;
    }
}
