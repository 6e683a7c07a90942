package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

@Getter
public class BinaryElementImpl implements BinaryElement {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final boolean exists;
    private final Map<String, String> headers = new HashMap<>();

    public BinaryElementImpl(String sha1, String sha2, String md5, long length) {
        this(sha1, sha2, md5, length, true);
    }

    public BinaryElementImpl(String sha1, String sha2, String md5, long length, boolean exists) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        this.exists = exists;
    }

    @Override
    public boolean exists() {
        return exists;
    }
}
