package org.jalrenor.type.s3;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

/**
 * A pre-signed URL request: the object, the HTTP method it allows and how long the URL stays valid.
 * It can be turned into the SDK v1 request or the SDK v2 GET and PUT presign requests.
 */
public record PresignRequestGenerator(String bucketName, String key, String httpMethod, Duration expiry) {

    public HttpMethod resolveHttpMethod() {
        return HttpMethod.valueOf(httpMethod.toUpperCase(Locale.ROOT));
    }

    public GeneratePresignedUrlRequest toGeneratePresignedUrlRequest() {
        return new GeneratePresignedUrlRequest(bucketName, key, resolveHttpMethod())
                .withExpiration(Date.from(new Date().toInstant().plus(expiry)));
    }

    public GetObjectPresignRequest toGetObjectPresignRequest() {
        return GetObjectPresignRequest.builder()
                .signatureDuration(expiry)
                .getObjectRequest(request -> request.bucket(bucketName).key(key))
                .build();
    }

    public PutObjectPresignRequest toPutObjectPresignRequest() {
        return PutObjectPresignRequest.builder()
                .signatureDuration(expiry)
                .putObjectRequest(request -> request.bucket(bucketName).key(key))
                .build();
    }
}
