/*
 * Copies a v1 PartListing or a v2 ListPartsResponse into one immutable shape: the upload's bucket,
 * key and id, plus each listed part's number, ETag and size. Parts keep the order in which the SDK
 * returned them.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.PartListing;

import java.util.List;

import software.amazon.awssdk.services.s3.model.ListPartsResponse;

/**
 * The parts uploaded so far to one multipart upload.
 */
public record S3PartListingRecord(String bucketName, String key, String uploadId, List<Part> parts) {

    /**
     * One listed part, with its size as the SDK reports it.
     */
    public record Part(int partNumber, String eTag, long size) {
    }

    public static S3PartListingRecord valueOf(PartListing listing) {
        return new S3PartListingRecord(listing.getBucketName(), listing.getKey(), listing.getUploadId(),
                listing.getParts().stream()
                        .map(part -> new Part(part.getPartNumber(), part.getETag(), part.getSize()))
                        .toList());
    }

    /**
     * Only the parts present in this single response are mapped; no further pages are fetched
     * here.
     */
    public static S3PartListingRecord valueOf(ListPartsResponse response) {
        return new S3PartListingRecord(response.bucket(), response.key(), response.uploadId(),
                response.parts().stream()
                        .map(part -> new Part(part.partNumber(), part.eTag(), part.size()))
                        .toList());
    }
}
