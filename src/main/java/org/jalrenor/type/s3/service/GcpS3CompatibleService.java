/*
 * Implements S3StorageService with one AWS SDK v2 S3Client, built by
 * S3ClientV2Builder.createGcpClient for the given endpoint and static credentials. Single-object
 * calls (exists, delete, getStream, getObjectMetadata) address the bucket fixed at construction.
 * Multipart and copy calls convert their request record into an SDK v2 request, which names its
 * own bucket, and map the response back through the result record's valueOf. exists is built on
 * getObjectMetadata. Bucket administration, uploads, listing, restore and presigning throw
 * UnsupportedOperationException. The client belongs to the instance until shutDown closes it.
 */
package org.jalrenor.type.s3.service;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.s3.PresignRequestGenerator;
import org.jalrenor.type.s3.S3StorageService;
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

import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;

/**
 * GCP S3-compatible storage service implementation.
 * Supported operations are exists, delete, getObjectMetadata, getStream, multipart upload and object copy.
 * Other operations (addFile, listObjects, generatePresignedUrl, etc.) throw {@link UnsupportedOperationException}.
 */
@Slf4j
public class GcpS3CompatibleService implements S3StorageService {

    /**
     * Created once in the constructor, reused by every call, and closed only by shutDown.
     */
    private final S3Client s3Client;
    /**
     * Target bucket for exists, delete, getStream and getObjectMetadata; multipart and copy
     * operations take their bucket from the request record instead.
     */
    private final String bucketName;

    public GcpS3CompatibleService(BinaryProviderBase provider, String endpoint, StaticCredentialsProvider credentialsProvider, String bucketName) {
        this.bucketName = bucketName;
        this.s3Client = S3ClientV2Builder.createGcpClient(provider, endpoint, credentialsProvider);
    }

    /**
     * The bucketName argument is ignored, since bucket administration is not offered here.
     */
    @Override
    public boolean doesBucketExist(String bucketName) {
        throw new UnsupportedOperationException("doesBucketExist is not supported for GCP service");
    }

    @Override
    public void createBucket(String bucketName) {
        throw new UnsupportedOperationException("createBucket is not supported for GCP service");
    }

    /**
     * Existence is decided by a HEAD request through getObjectMetadata. NoSuchKeyException maps to
     * false, and any other exception, such as an access error, propagates to the caller.
     */
    @Override
    public boolean exists(String path) {
        try {
            getObjectMetadata(path);
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        throw new UnsupportedOperationException("addFile is not supported for GCP service");
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        throw new UnsupportedOperationException("addStream is not supported for GCP service");
    }

    /**
     * Returns whether the delete response had a 2xx HTTP status; errors the client raises as
     * exceptions propagate instead of yielding false.
     */
    @Override
    public boolean delete(String path) {
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                .bucket(bucketName)
                .key(path)
                .build();

        DeleteObjectResponse deleteObjectResponse = s3Client.deleteObject(deleteObjectRequest);
        return deleteObjectResponse.sdkHttpResponse().isSuccessful();
    }

    @Override
    public InputStream getStream(String path) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(path)
                .build();

        // The returned SDK response stream holds an open connection, so the caller must close it.
        // The interface's range overload is not overridden, so ranged reads fall back to this call
        // and return the whole object.
        return s3Client.getObject(getObjectRequest);
    }

    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();

        HeadObjectResponse headObjectResponse = s3Client.headObject(headObjectRequest);
        log.debug("headObjectResponse.restore(): {}", headObjectResponse.restore());
        // Example: a restore value of ongoing-request="true" gives true, ongoing-request="false"
        // with an expiry date gives false, and a missing header gives false.
        boolean ongoingRestore = headObjectResponse.restore() != null && headObjectResponse.restore().contains("ongoing-request=\"true\"");
        // Storage class is reported by its enum constant name and encryption by its string form,
        // each null when the response lacks it.
        return new S3ObjectMetadata(headObjectResponse.storageClass() != null ? headObjectResponse.storageClass().name() : null,
                ongoingRestore, headObjectResponse.contentLength(), headObjectResponse.serverSideEncryption() != null ? headObjectResponse.serverSideEncryption().toString() : null, headObjectResponse.ssekmsKeyId());
    }

    @Override
    public void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction, Consumer<S3ObjectRecord> consumer) {
        throw new UnsupportedOperationException("listObjects is not supported for GCP service");
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord restoreRequest) {
        throw new UnsupportedOperationException("restoreObject is not supported for GCP service");
    }

    @Override
    public URL generatePresignedUrl(PresignRequestGenerator preSignedUrlRequest) {
        throw new UnsupportedOperationException("generatePresignedUrl is not supported for GCP service");
    }

    /**
     * The SSE-KMS settings, if any, travel inside the converted CreateMultipartUploadRequest; the
     * returned record comes from valueOf on the SDK response.
     */
    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request) {
        CreateMultipartUploadResponse response = s3Client.createMultipartUpload(request.toCreateMultipartUploadRequest());
        return S3InitiateMultipartUploadResultRecord.valueOf(response);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request) {
        s3Client.completeMultipartUpload(request.toCompleteMultipartUploadRequestV2());
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request) {
        s3Client.abortMultipartUpload(request.toAbortMultipartUploadRequestV2());
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord request) {
        ListPartsResponse response = s3Client.listParts(request.toListPartsRequestV2());
        return S3PartListingRecord.valueOf(response);
    }

    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request) {
        UploadPartCopyResponse response = s3Client.uploadPartCopy(request.toUploadPartCopyRequest());
        // The copy response carries no part number, so the request's number is passed to valueOf
        // to pair the result with its part.
        return S3CopyPartResultRecord.valueOf(response, request.partNumber());
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        s3Client.copyObject(request.toCopyObjectRequestV2());
    }

    /**
     * Closes the shared client; no other method of this instance can be used afterwards.
     */
    @Override
    public void shutDown() {
        s3Client.close();
    }

    /**
     * Overrides the interface default of true.
     */
    @Override
    public boolean isMultipartCopySupported() {
        return false;
    }
}
