package org.jalrenor.storage.binstore.quota;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accounts the bytes reserved for temp files per temp folder type. A reservation lasts until its
 * temp file is deleted.
 */
public class TempFolderQuotaTracker {
    private final Map<File, Allocation> allocations = new ConcurrentHashMap<>();

    public void allocate(BinaryStoreTempFolderType type, File tempFile, long bytes) {
        allocations.put(tempFile, new Allocation(type, bytes));
    }

    public long getAllocatedBytes(BinaryStoreTempFolderType type) {
        allocations.keySet().removeIf(file -> !file.exists());
        return allocations.values().stream()
                .filter(allocation -> allocation.type() == type)
                .mapToLong(Allocation::bytes)
                .sum();
    }

    private record Allocation(BinaryStoreTempFolderType type, long bytes) {
    }
}
