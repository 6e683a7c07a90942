/*
 * Stores binaries in S3 through a storage service made in initialize, putting each object under a
 * folder named after the first characters of its sha1. initialize reads the folder-name length,
 * builds the service and creates any missing bucket. That is either the bucket named in the params
 * or, with checksum routing, the list that S3ProviderConfigUtils derives. Uploads of unknown
 * length are staged in a temp file, so the sha1 is computed before the upload. contextDestroyed
 * shuts the service down.
 */
package org.jalrenor.type.s3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.type.s3.service.S3ProviderConfigUtils;
import org.jalrenor.type.s3.service.S3StorageServiceFactory;

/**
 * Keeps binaries in S3, each under the relative path of its sha1. The "s3Client" param chooses the
 * SDK client that the storage service uses.
 */
@Slf4j
@BinaryProviderClassInfo(nativeName = "s3-storage")
public class S3AwsBinaryProvider extends CloudBinaryProvider {
    private S3StorageService s3StorageService;
    /**
     * Set in initialize; when the param is unset it is 0, and getRelativePath then gives paths
     * like "/abc".
     */
    private int rootFoldersNameLength;

    @Override
    public void initialize() {
        super.initialize();
        rootFoldersNameLength = getIntParam("rootFoldersNameLength");
        s3StorageService = S3StorageServiceFactory.createS3StorageService(this);
        String bucketName = getParam("bucketName");
        // With routing on, bucket names derive from the base name and the folder length; otherwise
        // only the configured bucket is checked.
        List<String> bucketNames = getBooleanParam("useChecksumBucketRouting")
                ? S3ProviderConfigUtils.getBucketNames(bucketName, rootFoldersNameLength)
                : List.of(bucketName);
        for (String name : bucketNames) {
            // An existing bucket is left as it is.
            if (!s3StorageService.doesBucketExist(name)) {
                log.info("Creating bucket {}", name);
                s3StorageService.createBucket(name);
            }
        }
    }

    /**
     * The name under a folder of its first rootFoldersNameLength characters: "ab/abcdef...".
     */
    public String getRelativePath(String name) {
        // With length 2, "abcdef" becomes "ab/abcdef"; a name shorter than the length throws
        // StringIndexOutOfBoundsException.
        return name.substring(0, rootFoldersNameLength) + "/" + name;
    }

    /**
     * A stream of known length is uploaded as it is read; one of unknown length is first written to
     * a temp file.
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        // A length of 0 counts as known; only a negative length goes through the temp file.
        if (binaryStream.getLength() >= 0) {
            s3StorageService.addStream(binaryStream, binaryStream.getLength());
            return binaryStream.getBinaryElement();
        }
        // The temp file name carries the tracing id and repository key, which buildSuffix reduces
        // to file-name characters.
        File tempFile = TmpFileHelper.createTempFile(FileUtils.getTempDirectory(), TmpFileHelper.buildSuffix(getContextTracingId(),
                binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
        try (InputStream in = binaryStream.getStream()) {
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
            Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            PreProcessChecksumBinaryStream fileStream = new PreProcessChecksumBinaryStream(tempFile, binaryStream.getHeaders());
            // The object key uses the sha1 computed from the file contents.
            s3StorageService.addFile(fileStream, getRelativePath(fileStream.getSha1()));
            return fileStream.getBinaryElement();
        } finally {
            // The temp file is deleted whether the upload succeeds or throws.
            Files.deleteIfExists(tempFile.toPath());
        }
    }

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        return s3StorageService.getStream(getRelativePath(request.getSha1()));
    }

    @Override
    public BinaryElement exists(BinaryElementRequest request) {
        // The sha1 and length come from the request; only the last argument is asked of S3.
        return new BinaryElementImpl(request.getSha1(), null, null, request.getLength(),
                s3StorageService.exists(getRelativePath(request.getSha1())));
    }

    @Override
    public void contextDestroyed() {
        // Releases the S3 service when the hosting context ends.
        s3StorageService.shutDown();
    }
}
