/*
 * Tests GoogleSdkClient against the local GCS server in a bucket shared with GoogleHttpClientTest,
 * which also reuses BYTES, BUCKET and read from here. Each test writes under its own key prefix,
 * such as get/, copy/ or list/, so objects from one test do not disturb another. The tests cover
 * upload with checksum and storage class, whole and ranged reads, delete, copy in two modes,
 * signed URLs, and listing of blobs and buckets.
 */
package org.jalrenor.type.googlecloud;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.LocalGcsServer;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider.ParsedRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

class GoogleSdkClientTest {
    /**
     * Ten ASCII digits, so each byte equals its own offset and ranges are easy to check.
     */
    static final byte[] BYTES = "0123456789".getBytes(StandardCharsets.UTF_8);
    static final String BUCKET = "sdk-bucket";
    private final Storage storage = LocalGcsServer.storage();
    /**
     * The copy test builds its own client, changing only the last two arguments.
     */
    private final GoogleSdkClient client = new GoogleSdkClient(storage, BUCKET, 0, 1, false, null);

    /**
     * Closes the stream even when reading fails. It is package-visible and static so
     * GoogleHttpClientTest can reuse it.
     */
    static byte[] read(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void addFileStoresWithMd5AndStorageClass(@TempDir Path dir) throws IOException {
        client.addFile(Files.write(dir.resolve("f"), BYTES).toFile(), "file/f", DigestUtils.md5Hex(BYTES), StorageClass.NEARLINE);
        Blob blob = storage.get(BUCKET, "file/f");
        // The stored MD5 is the Base64 of the raw digest, not the hex string that was passed in.
        assertEquals(Base64.getEncoder().encodeToString(DigestUtils.md5(BYTES)), blob.getMd5());
        assertEquals(StorageClass.NEARLINE, blob.getStorageClass());
    }

    @Test
    void addStreamThenGetStream() throws IOException {
        assertEquals(DigestUtils.md5Hex(BYTES), client.addStream(new ByteArrayInputStream(BYTES), "get/o"));
        assertArrayEquals(BYTES, read(client.getStream("get/o", null)));
        assertArrayEquals("234".getBytes(), read(client.getStream("get/o", new ParsedRange(2, 3L))));
        // A null end reads to the end of the object: from offset 7 that gives "789".
        assertArrayEquals("789".getBytes(), read(client.getStream("get/o", new ParsedRange(7, null))));
        // A start of 10 is past the last byte, and this client throws IOException.
        assertThrows(IOException.class, () -> client.getStream("get/o", new ParsedRange(BYTES.length, null)));
        assertThrows(BinaryNotFoundException.class, () -> client.getStream("get/missing", null));
    }

    @Test
    void deleteRemoves() throws IOException {
        client.addStream(new ByteArrayInputStream(BYTES), "delete/o");
        assertTrue(client.isExist("delete/o"));
        assertTrue(client.delete("delete/o"));
        assertFalse(client.isExist("delete/o"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void copyWithStorageClass(boolean chunked) throws IOException {
        // The flag is passed as the fifth argument, and 1L is given as the sixth only when it is
        // true.
        GoogleSdkClient copying = new GoogleSdkClient(storage, BUCKET, 0, 1, chunked, chunked ? 1L : null);
        copying.addStream(new ByteArrayInputStream(BYTES), "copy/src");
        // The destination name includes the flag, so the two runs write different objects.
        assertTrue(copying.copy("copy/src", "copy/dest-" + chunked, StorageClass.COLDLINE));
        Blob blob = storage.get(BUCKET, "copy/dest-" + chunked);
        assertArrayEquals(BYTES, blob.getContent());
        assertEquals(StorageClass.COLDLINE, blob.getStorageClass());
        // A missing source surfaces as the SDK's own StorageException.
        assertThrows(StorageException.class, () -> copying.copy("copy/missing", "copy/none", null));
    }

    @Test
    void signedUrlServesObject() throws IOException {
        client.addStream(new ByteArrayInputStream(BYTES), "signed/o");
        // Signs a URL for the uploaded object with a duration argument of 60.
        URL url = client.generateSignedUrl(BlobInfo.newBuilder(BUCKET, "signed/o").build(), 60);
        assertTrue(url.getQuery().contains("Signature="));
        // The URL is opened without the client, so the signature alone must grant the read.
        assertArrayEquals(BYTES, read(url.openStream()));
    }

    @Test
    void listBlobsListsTheFolder() throws IOException {
        client.addStream(new ByteArrayInputStream(BYTES), "list/a/x");
        client.addStream(new ByteArrayInputStream(BYTES), "list/ab/x");
        // "list/a" matches list/a/x but not list/ab/x, so the prefix is matched as a folder and
        // not as a bare string prefix.
        assertEquals(List.of("list/a/x"), names(client.listBlobs("list/a"), Blob::getName));
    }

    @Test
    void createAndListContainers() {
        client.createContainer("box-1");
        client.createContainer("box-2");
        client.createContainer("other-box");
        // The prefix "box-" keeps box-1 and box-2 and leaves out other-box.
        assertEquals(List.of("box-1", "box-2"), names(client.listContainer("box-"), Bucket::getName));
    }

    private static <T> List<String> names(Page<T> page, Function<T, String> name) {
        // iterateAll walks every page, so the result does not depend on page size.
        return StreamSupport.stream(page.iterateAll().spliterator(), false).map(name).toList();
    }
}
