package org.jalrenor.storage.binstore.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaTracker;

/**
 * Names and creates the temp files of the binary providers.
 */
@UtilityClass
public class TmpFileHelper {
    /**
     * Most file systems take names of at most 255 bytes.
     */
    private static final int MAX_FILE_NAME_LENGTH = 255;
    private static final String PREFIX = "bin";

    @Getter
    private static final TempFolderQuotaTracker quotaTracker = new TempFolderQuotaTracker();

    /**
     * Cuts the name's last path element to the longest length that a file name may have.
     */
    public String limitFileNameFullLength(String name) {
        int nameStart = name.lastIndexOf('/') + 1;
        return name.length() - nameStart > MAX_FILE_NAME_LENGTH ? name.substring(0, nameStart + MAX_FILE_NAME_LENGTH) : name;
    }

    /**
     * "_traceId_repoKey", leaving out what is null or blank; characters that can't stand in a file
     * name become '_'.
     */
    public String buildSuffix(String traceId, String repoKey) {
        return Stream.of(traceId, repoKey)
                .filter(StringUtils::isNotBlank)
                .map(part -> "_" + part.replaceAll("[^A-Za-z0-9._-]", "_"))
                .collect(Collectors.joining());
    }

    public File createTempFile(File dir, String suffix) {
        try {
            // createTempFile adds a random part of up to 20 characters after the prefix.
            String limitedSuffix = StringUtils.left(suffix, MAX_FILE_NAME_LENGTH - PREFIX.length() - 20);
            return File.createTempFile(PREFIX, limitedSuffix, dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create a temp file in " + dir, e);
        }
    }
}
