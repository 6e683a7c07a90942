/*
 * Keeps the part number and ETag of one copied part, read from either SDK's copy result. These are
 * the values a later completion request needs.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.CopyPartResult;

import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;

public record S3CopyPartResultRecord(int partNumber, String eTag) {

    public static S3CopyPartResultRecord valueOf(CopyPartResult result) {
        return new S3CopyPartResultRecord(result.getPartNumber(), result.getETag());
    }

    /**
     * The v2 response carries no part number, so the caller passes the one it asked for.
     */
    public static S3CopyPartResultRecord valueOf(UploadPartCopyResponse response, int partNumber) {
        return new S3CopyPartResultRecord(partNumber, response.copyPartResult().eTag());
    }
}
