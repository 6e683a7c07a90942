// Stand-in for Google Cloud Storage: google-cloud-nio's in-process fake, with bucket create and list and object MD5 added.
package org.jalrenor;

import com.google.api.services.storage.model.Bucket;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.Tuple;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper;
import com.google.cloud.storage.spi.v1.StorageRpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import lombok.experimental.UtilityClass;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One in-memory store for the run. The fake keeps objects; this adds buckets (create, list by
 * prefix), reports each object's MD5 from its stored bytes and refuses an upload whose given MD5
 * does not match them. Storages made here sign URLs with a local RSA key for the given host and port.
 */
@UtilityClass
public class LocalGcs {
    private static final NavigableMap<String, Bucket> BUCKETS = new ConcurrentSkipListMap<>();
    private static StorageRpc fake;
    private static StorageRpc rpc;
    private static PrivateKey signingKey;

    /**
     * A Storage on the shared store whose signed URLs point to http://hostAndPort.
     */
    public synchronized Storage storage(String hostAndPort) {
        if (rpc == null) {
            fake = (StorageRpc) LocalStorageHelper.customOptions(false).getRpc();
            rpc = (StorageRpc) Proxy.newProxyInstance(StorageRpc.class.getClassLoader(), new Class<?>[]{StorageRpc.class},
                    (proxy, method, args) -> handle(method, args));
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                signingKey = generator.generateKeyPair().getPrivate();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        ServiceAccountCredentials credentials = ServiceAccountCredentials.newBuilder()
                .setClientEmail("local@fake-project-for-testing.iam.gserviceaccount.com")
                .setPrivateKey(signingKey)
                .setTokenServerUri(URI.create("http://127.0.0.1:1/token"))
                .build();
        Storage storage = LocalStorageHelper.customOptions(false).toBuilder()
                .setServiceRpcFactory(options -> rpc)
                .setCredentials(credentials)
                .setHost("http://" + hostAndPort)
                .build()
                .getService();
        return (Storage) Proxy.newProxyInstance(Storage.class.getClassLoader(), new Class<?>[]{Storage.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("signUrl")) {
                        Storage.SignUrlOption[] options = (Storage.SignUrlOption[]) args[3];
                        options = Arrays.copyOf(options, options.length + 1);
                        options[options.length - 1] = Storage.SignUrlOption.withHostName(hostAndPort);
                        args[3] = options;
                    }
                    Object result = invoke(method, storage, args);
                    if (!(result instanceof Blob blob)) {
                        return result;
                    }
                    Blob stored = withMd5(storage, blob);
                    if (method.getName().startsWith("create") && args[0] instanceof BlobInfo info && info.getMd5() != null
                            && !info.getMd5().equals(stored.getMd5())) {
                        // On an MD5 mismatch the upload is stored first and then deleted. An
                        // object that already had this name is lost too, whereas GCS rejects the
                        // upload and keeps the existing object.
                        storage.delete(blob.getBlobId());
                        throw new StorageException(400, "Provided MD5 hash doesn't match calculated MD5 hash");
                    }
                    return stored;
                });
    }

    private Object handle(Method method, Object[] args) throws Throwable {
        if (method.getName().equals("create") && args[0] instanceof Bucket bucket) {
            if (BUCKETS.putIfAbsent(bucket.getName(), bucket) != null) {
                throw new StorageException(409, "The bucket already exists: " + bucket.getName());
            }
            return bucket;
        }
        if (method.getName().equals("list") && args.length == 1) {
            Object prefixOption = ((Map<?, ?>) args[0]).get(StorageRpc.Option.PREFIX);
            String prefix = prefixOption == null ? "" : prefixOption.toString();
            // All matching buckets come back in one page with no next-page token, and options
            // other than the prefix are ignored. GCS pages bucket lists.
            return Tuple.of(null, BUCKETS.subMap(prefix, prefix + Character.MAX_VALUE).values());
        }
        return invoke(method, fake, args);
    }

    private Blob withMd5(Storage storage, Blob blob) {
        byte[] content = storage.readAllBytes(BlobId.of(blob.getBucket(), blob.getName()));
        return blob.toBuilder().setMd5(Base64.getEncoder().encodeToString(DigestUtils.md5(content))).build();
    }

    private Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
