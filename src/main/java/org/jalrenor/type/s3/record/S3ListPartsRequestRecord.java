/*
 * Names one multipart upload and builds the request that lists its uploaded parts, in v1 or v2
 * form.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.ListPartsRequest;

public record S3ListPartsRequestRecord(String bucketName, String key, String uploadId) {

    public ListPartsRequest toListPartsRequest() {
        return new ListPartsRequest(bucketName, key, uploadId);
    }

    /**
     * Written with the full v2 class name because the imported v1 ListPartsRequest holds the
     * simple name.
     */
    public software.amazon.awssdk.services.s3.model.ListPartsRequest toListPartsRequestV2() {
        return software.amazon.awssdk.services.s3.model.ListPartsRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId)
                .build();
    }
}
