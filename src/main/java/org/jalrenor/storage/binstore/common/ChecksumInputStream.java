/*
 * Wraps an input stream and feeds each byte read into three digests and a byte count. The digests
 * are finalized and hex-encoded at most once, on end of stream, on reaching the expected length,
 * or on close. Until then the getters return null and a length of -1. Skipping and mark are
 * refused, so every byte that is passed on is counted.
 */
package org.jalrenor.storage.binstore.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Computes sha1, sha256 and md5 and counts the bytes of everything read through it; they are
 * known once the stream has ended, given its expected length (-1: unknown) or been closed.
 */
class ChecksumInputStream extends FilterInputStream {
    private final MessageDigest sha1 = DigestUtils.getSha1Digest();
    private final MessageDigest sha2 = DigestUtils.getSha256Digest();
    private final MessageDigest md5 = DigestUtils.getMd5Digest();
    private final long expectedLength;
    private long length;
    private boolean ended;
    private String sha1Hex;
    private String sha2Hex;
    private String md5Hex;

    ChecksumInputStream(InputStream in, long expectedLength) {
        super(in);
        this.expectedLength = expectedLength;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // A negative result from the wrapped stream means end of stream, so the digests are
        // finalized here.
        if (b < 0) {
            end();
        } else {
            update(new byte[]{(byte) b}, 0, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        if (read < 0) {
            end();
        } else {
            update(b, off, read);
        }
        return read;
    }

    @Override
    public long skip(long n) {
        // Skipped bytes would not be digested, so the checksums would no longer match the content.
        throw new UnsupportedOperationException("Skipping would leave bytes out of the checksums");
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Finalizing after close makes the checksums available even when the stream was not read
        // to its end; they then cover only the bytes that were read.
        end();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void update(byte[] b, int off, int len) {
        sha1.update(b, off, len);
        sha2.update(b, off, len);
        md5.update(b, off, len);
        length += len;
        // With an expected length of 5, reading 5 bytes finalizes the digests without waiting for
        // end of stream. An expected length of -1 never matches, because the count starts at 0 and
        // only grows.
        if (length == expectedLength) {
            end();
        }
    }

    private void end() {
        // MessageDigest.digest() resets the digest, so this guard keeps the first hex values when
        // end() is reached again, for example from close() after end of stream.
        if (!ended) {
            ended = true;
            HexFormat hex = HexFormat.of();
            sha1Hex = hex.formatHex(sha1.digest());
            sha2Hex = hex.formatHex(sha2.digest());
            md5Hex = hex.formatHex(md5.digest());
        }
    }

    boolean isEnded() {
        return ended;
    }

    long getLength() {
        // Reports -1 until the stream has ended, so a partial count is never taken for the full
        // length.
        return ended ? length : -1;
    }

    String getSha1() {
        return sha1Hex;
    }

    String getSha2() {
        return sha2Hex;
    }

    String getMd5() {
        return md5Hex;
    }
}
