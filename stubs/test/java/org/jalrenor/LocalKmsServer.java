// Stand-in for AWS KMS (GenerateDataKey and Decrypt), the key service of the S3 encryption client.
package org.jalrenor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.experimental.UtilityClass;

/**
 * A KMS on 127.0.0.1 for the run, answering the JSON protocol. Data keys are random and are
 * encrypted with AES-GCM under a key that only this server holds, the key id and the encryption
 * context bound as associated data: Decrypt gives the data key back only for the same key id and
 * context.
 */
@UtilityClass
public class LocalKmsServer {
    private static final int IV_LENGTH = 12;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKey masterKey;
    private static String endpoint;

    public synchronized String endpoint() {
        if (endpoint == null) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(256);
                masterKey = keyGenerator.generateKey();
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", LocalKmsServer::handle);
                server.start();
                endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("The KMS stand-in did not start", e);
            }
        }
        return endpoint;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            // Any key id is accepted with no key behind it, whereas KMS answers NotFoundException
            // for an unknown key. Decrypt here also needs the same KeyId in the request, which KMS
            // leaves optional for symmetric keys.
            String keyId = request.path("KeyId").asText();
            JsonNode context = request.path("EncryptionContext");
            ObjectNode response = MAPPER.createObjectNode().put("KeyId", keyId);
            int status = 200;
            try {
                switch (String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
                    case "TrentService.GenerateDataKey" -> {
                        // The data key is always 32 bytes, because KeySpec and NumberOfBytes in
                        // the request are ignored. KMS gives 16 bytes for AES_128.
                        byte[] dataKey = new byte[32];
                        RANDOM.nextBytes(dataKey);
                        byte[] iv = new byte[IV_LENGTH];
                        RANDOM.nextBytes(iv);
                        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv, keyId, context).doFinal(dataKey);
                        response.put("Plaintext", dataKey)
                                .put("CiphertextBlob", ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
                    }
                    case "TrentService.Decrypt" -> {
                        byte[] blob = request.path("CiphertextBlob").binaryValue();
                        response.put("Plaintext", cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(blob, IV_LENGTH), keyId, context)
                                .doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH));
                    }
                    default -> {
                        status = 400;
                        response.put("__type", "UnknownOperationException");
                    }
                }
            } catch (GeneralSecurityException | RuntimeException e) {
                status = 400;
                response.put("__type", "InvalidCiphertextException").put("message", String.valueOf(e.getMessage()));
            }
            byte[] body = MAPPER.writeValueAsBytes(response);
            exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Cipher cipher(int mode, byte[] iv, String keyId, JsonNode context) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, masterKey, new GCMParameterSpec(128, iv));
        cipher.updateAAD((keyId + MAPPER.convertValue(context, TreeMap.class)).getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
