package org.jalrenor.type.s3.service.resolver;

/**
 * Gives the bucket that holds an object key.
 */
public interface BucketResolver {
    String resolve(String key);
}
