/*
 * Declares the storage operations a Google Cloud Storage backend offers: upload from a file or
 * stream, ranged download, delete, existence check, copy with an optional storage class, URL
 * signing, listing, bucket creation, pool metrics and shutdown. GoogleSdkClient implements it over
 * the Storage SDK, and GoogleHttpClient overrides its data transfers with signed-URL HTTP
 * requests.
 */
package org.jalrenor.type.googlecloud;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;

public interface GoogleClient {
    void addFile(File file, String destPath, String md5, StorageClass storageClass) throws IOException;

    String addStream(InputStream inputStream, String destPath) throws IOException;

    /**
     * A null range reads the whole object.
     */
    InputStream getStream(String fullPath, CloudBinaryProvider.ParsedRange range) throws IOException;

    boolean delete(String fullPath);

    boolean isExist(String fullPath);

    boolean copy(String srcPath, String destPath, StorageClass storageClass);

    URL generateSignedUrl(BlobInfo blobInfo, int expirationInSeconds, Storage.SignUrlOption... options);

    Page<Blob> listBlobs(String blobNamePrefix);

    Page<Bucket> listContainer(String bucketNamePrefix);

    void createContainer(String bucketName);

    List<Metric> getMetrics();

    void close();
}
