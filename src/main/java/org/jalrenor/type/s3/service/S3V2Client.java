package org.jalrenor.type.s3.service;

/**
 * The SDK v2 asynchronous clients: the CRT-based one, and the one over Netty.
 */
public enum S3V2Client {
    CRT,
    NETTY
}
