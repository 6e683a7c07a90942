/*
 * Tests the S3StorageService implementations made by S3StorageServiceFactory against an S3Proxy
 * server set up through S3ProxySupport. One parameterized scenario runs every operation through
 * each of four client kinds. The operations are bucket checks, file and stream upload, metadata,
 * ranged reads, filtered listing, delete, copy and multipart copy, presigned GET and PUT, and
 * restore. Other tests cover an interrupted v1 upload and a GcpS3CompatibleService that serves
 * some operations and refuses the rest. A further test covers checksum routing, which spreads
 * objects over several buckets. copyAndMultipart, keys, fileStream, read and serverStatus are
 * shared by these tests.
 */
package org.jalrenor.type.s3;

import com.amazonaws.AmazonServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.jalrenor.S3ProxySupport;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider.ParsedRange;
import org.jalrenor.type.s3.record.S3AbortMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CompleteMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartResultRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadResultRecord;
import org.jalrenor.type.s3.record.S3ListPartsRequestRecord;
import org.jalrenor.type.s3.record.S3ObjectRecord;
import org.jalrenor.type.s3.record.S3RestoreObjectRequestRecord;
import org.jalrenor.type.s3.service.GcpS3CompatibleService;
import org.jalrenor.type.s3.service.S3ProviderConfigUtils;
import org.jalrenor.type.s3.service.S3StorageServiceFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkServiceException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S3StorageServiceTest {
    /**
     * Twenty ASCII characters, so offset n is character n; for example, offset 16 is 'g'.
     */
    private static final byte[] CONTENT = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);

    @ParameterizedTest
    @ValueSource(strings = {"v1", "v2", "netty", "crt"})
    void servesEveryOperationThroughEachClient(String client) throws Exception {
        String bucket = "scenario-" + client;
        S3AwsBinaryProvider provider = S3ProxySupport.s3Provider(client, bucket);
        S3StorageService service = S3StorageServiceFactory.createS3StorageService(provider);
        assertTrue(service.doesBucketExist(bucket));
        assertFalse(service.doesBucketExist(bucket + "-missing"));
        service.createBucket(bucket + "-created");
        assertTrue(service.doesBucketExist(bucket + "-created"));

        // The storage-type header asks for STANDARD_IA, which the metadata check reads back below.
        PreProcessChecksumBinaryStream file = fileStream(CONTENT, Map.of(BinaryElementHeaders.STORAGE_TYPE.getHeaderName(), "STANDARD_IA"));
        // The object key is derived from the file's SHA-1.
        String path = provider.getRelativePath(file.getSha1());
        service.addFile(file, path);
        assertTrue(service.exists(path));
        // "ffff" is the path of a checksum that was never stored.
        assertFalse(service.exists(provider.getRelativePath("ffff")));
        assertEquals(CONTENT.length, service.getObjectMetadata(path).contentLength());
        assertEquals("STANDARD_IA", service.getObjectMetadata(path).storageClass());
        assertEquals("0123456789abcdefghij", read(service.getStream(path)));
        // Start 3 and four bytes give "3456".
        assertEquals("3456", read(service.getStream(path, new ParsedRange(3, 4L))));
        // A start of 16 and a null end read the last four characters, "ghij".
        assertEquals("ghij", read(service.getStream(path, new ParsedRange(16, null))));

        byte[] streamed = "streamed".getBytes(StandardCharsets.UTF_8);
        // The checksum is only known once the stream has been consumed, so getSha1 is called after
        // addStream.
        PostProcessChecksumBinaryStream stream = new PostProcessChecksumBinaryStream(new ByteArrayInputStream(streamed), new HashMap<>());
        // The content length is passed separately, because the stream itself does not carry one.
        service.addStream(stream, streamed.length);
        assertEquals("streamed", read(service.getStream(provider.getRelativePath(stream.getSha1()))));
        // Checks that listing under "_p/" finds nothing after the stream upload.
        assertEquals(List.of(), keys(service, "_p/", 0));

        for (String key : List.of("ls/a", "ls/b", "ls/c")) {
            service.addFile(fileStream(CONTENT, Map.of()), key);
        }
        // Of ls/a, ls/b and ls/c, skipping one key and filtering out keys ending in "c" leaves
        // only ls/b.
        assertEquals(List.of("ls/b"), keys(service, "ls/", 1));
        assertTrue(service.delete("ls/a"));
        assertFalse(service.exists("ls/a"));

        // The file uploaded above serves as the copy source.
        copyAndMultipart(service, bucket, path);

        URL getUrl = service.generatePresignedUrl(new PresignRequestGenerator(bucket, path, "GET", Duration.ofMinutes(5)));
        assertEquals("0123456789abcdefghij", read(getUrl.openStream()));
        URL putUrl = service.generatePresignedUrl(new PresignRequestGenerator(bucket, "presigned/put", "PUT", Duration.ofMinutes(5)));
        // The PUT goes through a plain HttpURLConnection with no credentials, so only the
        // presigned query can authorize it.
        HttpURLConnection put = (HttpURLConnection) putUrl.openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(streamed);
        assertEquals(200, put.getResponseCode());
        // The object uploaded through the presigned URL can be read back through the service.
        assertEquals("streamed", read(service.getStream("presigned/put")));

        // S3Proxy does not implement restore: the request reaches it and it answers 501.
        assertEquals(501, serverStatus(() -> service.restoreObject(new S3RestoreObjectRequestRecord(bucket, path, 1))));
        // shutDown is called at the end of each test that builds a service, so its client's
        // resources are released.
        service.shutDown();
    }

    @Test
    void v1AddFileInterruptedWhileWaitingForMultipartUploadFails() throws Exception {
        // Sets multiPartLimit to 1, far below the 20-byte content.
        S3StorageService service = S3StorageServiceFactory.createS3StorageService(
                S3ProxySupport.build(S3ProxySupport.s3MetaData("v1", "interrupted", Map.of("multiPartLimit", "1")), S3ProxySupport.callbackService()));
        PreProcessChecksumBinaryStream file = fileStream(CONTENT, Map.of());
        // The interrupt flag is set before addFile, so the wait inside the upload sees it at once.
        Thread.currentThread().interrupt();
        assertThrows(BinaryStorageException.class, () -> service.addFile(file, "interrupted/key"));
        // Thread.interrupted both checks that the service kept the interrupt status and clears it,
        // so the flag does not leak into later tests on this thread.
        assertTrue(Thread.interrupted());
        service.shutDown();
    }

    @Test
    void gcpCompatibleServiceServesItsOperationsAndRefusesTheOthers() throws Exception {
        S3AwsBinaryProvider provider = S3ProxySupport.s3Provider("v2", "gcp-compatible");
        PreProcessChecksumBinaryStream file = fileStream(CONTENT, Map.of());
        String path = provider.getRelativePath(file.getSha1());
        // The object is uploaded through a factory-built service, because the GCP-compatible
        // service refuses addFile, as checked below.
        S3StorageServiceFactory.createS3StorageService(provider).addFile(file, path);
        // Built directly with the S3Proxy endpoint and static credentials, not through the
        // factory.
        S3StorageService service = new GcpS3CompatibleService(provider, S3ProxySupport.endpoint(),
                StaticCredentialsProvider.create(AwsBasicCredentials.create(S3ProxySupport.IDENTITY, S3ProxySupport.CREDENTIAL)),
                "gcp-compatible");

        assertTrue(service.exists(path));
        assertEquals(CONTENT.length, service.getObjectMetadata(path).contentLength());
        assertEquals("0123456789abcdefghij", read(service.getStream(path)));
        // It reports multipart copy as unsupported, yet the copy and multipart steps below still
        // succeed through it.
        assertFalse(service.isMultipartCopySupported());
        copyAndMultipart(service, "gcp-compatible", path);
        assertTrue(service.delete(path));
        assertFalse(service.exists(path));

        // Every one of these calls must throw UnsupportedOperationException.
        List<Executable> unsupported = List.of(
                () -> service.doesBucketExist("gcp-compatible"),
                () -> service.createBucket("gcp-other"),
                () -> service.addFile(file, path),
                () -> service.addStream(file, CONTENT.length),
                () -> service.listObjects("", 0, o -> true, o -> { }),
                () -> service.restoreObject(new S3RestoreObjectRequestRecord("gcp-compatible", path, 1)),
                () -> service.generatePresignedUrl(new PresignRequestGenerator("gcp-compatible", path, "GET", Duration.ofMinutes(1))));
        for (Executable call : unsupported) {
            assertThrows(UnsupportedOperationException.class, call);
        }
        service.shutDown();
    }

    @Test
    void checksumRoutingCreatesEveryBucketAndStoresInTheBucketOfTheSha1() throws Exception {
        // Turns on checksum bucket routing with root folder names one character long.
        S3AwsBinaryProvider provider = S3ProxySupport.build(S3ProxySupport.s3MetaData("v2", "routed",
                Map.of("useChecksumBucketRouting", "true", "rootFoldersNameLength", "1")), S3ProxySupport.callbackService());
        S3StorageService service = S3StorageServiceFactory.createS3StorageService(provider);
        // Building the service creates every bucket that getBucketNames lists for the "routed"
        // base name and length 1.
        for (String bucket : S3ProviderConfigUtils.getBucketNames("routed", 1)) {
            assertTrue(service.doesBucketExist(bucket), bucket);
        }

        var element = provider.addStream(new PostProcessChecksumBinaryStream(new ByteArrayInputStream(CONTENT), new HashMap<>()));
        BinaryElementRequestImpl request = new BinaryElementRequestImpl(element.getSha1());
        assertTrue(provider.exists(request).exists());
        // A second provider without routing points at "routed-" plus the first SHA-1 character,
        // for example "routed-a" for a SHA-1 starting with "a". Reading the object through it
        // proves the object landed in that bucket.
        S3AwsBinaryProvider shard = S3ProxySupport.build(S3ProxySupport.s3MetaData("v2", "routed-" + element.getSha1().charAt(0),
                Map.of("rootFoldersNameLength", "1")), S3ProxySupport.callbackService());
        assertEquals("0123456789abcdefghij", read(shard.getStream(request)));
    }

    /**
     * Runs a whole copy, a one-part multipart copy and an aborted multipart copy, all within one
     * bucket.
     */
    private static void copyAndMultipart(S3StorageService service, String bucket, String source) throws Exception {
        service.copyObject(new S3CopyObjectRequestRecord(bucket, source, bucket, "copy/whole", null));
        assertEquals("0123456789abcdefghij", read(service.getStream("copy/whole")));

        S3InitiateMultipartUploadResultRecord upload = service.initiateMultipartUpload(new S3InitiateMultipartUploadRequestRecord(bucket, "copy/parts", null));
        // Part 1 copies bytes 0 to CONTENT.length - 1 = 19, which is the whole object.
        S3CopyPartResultRecord part = service.copyPart(new S3CopyPartRequestRecord(bucket, source, bucket, "copy/parts", upload.uploadId(), 1, 0, CONTENT.length - 1));
        assertEquals(1, part.partNumber());
        assertEquals(List.of(1), service.listParts(new S3ListPartsRequestRecord(bucket, "copy/parts", upload.uploadId()))
                .parts().stream().map(p -> p.partNumber()).toList());
        // Completing with the single copied part rebuilds the full content under copy/parts.
        service.completeMultipartUpload(new S3CompleteMultipartUploadRequestRecord(bucket, "copy/parts", upload.uploadId(), List.of(part)));
        assertEquals("0123456789abcdefghij", read(service.getStream("copy/parts")));

        S3InitiateMultipartUploadResultRecord aborted = service.initiateMultipartUpload(new S3InitiateMultipartUploadRequestRecord(bucket, "copy/aborted", null));
        // Copies bytes 0 to 3 into the upload that is about to be aborted.
        service.copyPart(new S3CopyPartRequestRecord(bucket, source, bucket, "copy/aborted", aborted.uploadId(), 1, 0, 3));
        service.abortMultipartUpload(new S3AbortMultipartUploadRequestRecord(bucket, "copy/aborted", aborted.uploadId()));
        // After the abort, listing the upload's parts returns an empty list.
        assertEquals(List.of(), service.listParts(new S3ListPartsRequestRecord(bucket, "copy/aborted", aborted.uploadId())).parts());
    }

    private static List<String> keys(S3StorageService service, String prefix, int skipBlobs) {
        List<String> keys = new ArrayList<>();
        // The filter drops keys ending in "c", and the consumer collects every key that is kept.
        service.listObjects(prefix, skipBlobs, o -> !o.key().endsWith("c"), o -> keys.add(o.key()));
        return keys;
    }

    private static PreProcessChecksumBinaryStream fileStream(byte[] content, Map<String, String> headers) throws Exception {
        File file = File.createTempFile("s3-test", ".bin");
        // The temp file is removed when the JVM exits, not when the test ends.
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return new PreProcessChecksumBinaryStream(file, headers);
    }

    private static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int serverStatus(Executable call) {
        Throwable failure = assertThrows(RuntimeException.class, call);
        // A CompletionException is unwrapped first, so its cause carries the server status.
        Throwable cause = failure instanceof CompletionException ? failure.getCause() : failure;
        // v1 clients throw AmazonServiceException, which has getStatusCode, and the other clients
        // throw SdkServiceException, which has statusCode.
        return cause instanceof AmazonServiceException v1 ? v1.getStatusCode() : ((SdkServiceException) cause).statusCode();
    }
}
