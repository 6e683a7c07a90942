package org.jalrenor.type.s3;

import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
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

/**
 * Storage operations used by the S3-based binary providers. An implementation may reject
 * operations it does not support by throwing UnsupportedOperationException.
 */
public interface S3StorageService {

    boolean doesBucketExist(String bucketName);

    void createBucket(String bucketName);

    boolean exists(String path);

    void addFile(BinaryStream binaryStream, String sourcePath);

    void addStream(BinaryStream binaryStream, long binaryContentLength);

    boolean delete(String path);

    InputStream getStream(String path);

    /**
     * Returns a stream for the specified range of the object.
     * The default implementation ignores {@code range} and behaves like {@link #getStream(String)}.
     */
    default InputStream getStream(String path, @Nullable CloudBinaryProvider.ParsedRange range) {
        // Without an override, callers that ask for a range get the whole object from offset zero.
        // Implementations that can serve ranges must override this method.
        return getStream(path);
    }

    S3ObjectMetadata getObjectMetadata(String key);

    void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction, Consumer<S3ObjectRecord> consumer);

    void restoreObject(S3RestoreObjectRequestRecord restoreRequest);

    /**
     * Generate pre-signed URL
     *
     * @param preSignedUrlRequest s3 pre-signed URL request
     */
    URL generatePresignedUrl(PresignRequestGenerator preSignedUrlRequest);

    /**
     * Starts a multipart upload.
     *
     * @param request the multipart upload request
     * @return the initiated upload info
     */
    S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request);

    /**
     * Completes a multipart upload.
     *
     * @param request the multipart upload completion request
     */
    void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request);

    /**
     * Aborts a multipart upload.
     *
     * @param request the multipart upload abort request
     */
    void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request);

    /**
     * Lists parts that have been uploaded for a specific multipart upload.
     *
     * @param request the list parts request
     * @return S3PartListingRecord for the specified multipart upload.
     */
    S3PartListingRecord listParts(S3ListPartsRequestRecord request);

    /**
     * Copies an object stored in Amazon S3 as a part of a multipart upload.
     *
     * @param request the multipart copy part request
     */
    S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request);

    /**
     * Copies an object stored in Amazon S3.
     *
     * @param request the copy object request
     */
    void copyObject(S3CopyObjectRequestRecord request);

    void shutDown();

    /**
     * Checks whether the S3 service supports multipart copy operations.
     * Default implementation returns {@code true}.
     */
    default boolean isMultipartCopySupported() {
        // Implementations that cannot copy parts server-side override this to return false.
        return true;
    }

    /**
     * Gets the S3 storage class from binary stream headers.
     * Returns null if headers are missing, storage class is empty, or equals "cold".
     *
     * @param binaryStream the binary stream with headers
     * @return storage class name (e.g., "INTELLIGENT_TIERING", "GLACIER") or null
     */
    @Nullable
    default String getStorageClassHeader(@NonNull BinaryStream binaryStream) {
        // A stream without headers carries no storage class, so null is returned before any
        // lookup.
        if (binaryStream.getHeaders() == null) {
            return null;
        }
        String storageClass = binaryStream.getHeaders().get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName());
        // The match is exact and case-sensitive, so "cold" maps to null but "COLD" is returned as
        // is. An empty value also maps to null.
        return (StringUtils.isEmpty(storageClass) || "cold".equals(storageClass)) ? null : storageClass;
    }
}
