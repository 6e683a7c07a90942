package org.jalrenor.type.s3.service.resolver;

import lombok.experimental.UtilityClass;

/**
 * With checksum routing, a key that starts with folderPrefixLength hex digits lives in
 * "bucketName-" plus those digits, one of the buckets that S3ProviderConfigUtils.getBucketNames
 * lists; every other key lives in bucketName.
 */
@UtilityClass
public class BucketResolverFactory {

    public BucketResolver createBucketResolver(String bucketName, boolean useChecksumBucketRouting, int folderPrefixLength) {
        if (!useChecksumBucketRouting) {
            return key -> bucketName;
        }
        String hexPrefix = "^[0-9a-f]{" + folderPrefixLength + "}.*";
        return key -> key != null && key.matches(hexPrefix)
                ? bucketName + "-" + key.substring(0, folderPrefixLength)
                : bucketName;
    }
}
