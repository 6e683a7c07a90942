package org.jalrenor.type.s3.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for validating and normalizing non-proxy host entries.
 *
 * <p>This class handles both AWS SDK v1 wildcard syntax and plain substring matching:
 * <ul>
 *   <li>AWS SDK v1: {@code *.artifactory.*} - wildcards are stripped, entry treated as substring match</li>
 *   <li>Plain substring: {@code artifactory-cloud} - used as-is for substring matching</li>
 * </ul>
 *
 * <p>All validation rules are applied in {@link #validateAndNormalizeNonProxyHosts(String)}.
 * The AWS SDK v2 matching uses plain {@code contains()} via regex {@code .*substring.*}.
 */
@Slf4j
@UtilityClass
final class NonProxyHostUtils {

    /**
     * Validates and normalizes non-proxy hosts from the configuration string.
     *
     * @param nonProxyHost pipe-delimited string of hosts to exclude from proxying
     * @return normalized list of patterns safe for AWS SDK v2 {@code .*pattern.*} matching
     */
    static List<String> validateAndNormalizeNonProxyHosts(String nonProxyHost) {
        // Entries are split, trimmed and stripped of blanks before validation. The first invalid
        // entry throws, and no list is returned.
        return splitNonProxyHosts(nonProxyHost).stream()
                .map(NonProxyHostUtils::validateAndNormalizeEntry)
                .collect(Collectors.toList());
    }

    private static String validateAndNormalizeEntry(String entry) {
        // 1. Character check — reject chars dangerous inside regex character classes
        char[] invalidChars = {'+', '(', ')', '[', ']', '?', '{', '}', '^', '$', '\\'};
        for (char c : invalidChars) {
            if (entry.indexOf(c) >= 0) {
                throw new IllegalArgumentException("nonProxyHost entry '" + entry + "' contains invalid character: '" + c + "'");
            }
        }

        // 2. Wildcard normalization (requires validation for bad patterns)
        if (!entry.contains("*")) {
            // Entries without a wildcard pass through unchanged as substrings.
            return entry;
        }

        if (entry.equals("*")) {
            throw new IllegalArgumentException(
                    "nonProxyHost entry '*' is a lone wildcard which is ambiguous. "
                            + "If the intent is to bypass proxy for all hosts, remove the proxy configuration.");
        }

        // For example, "a*b" is rejected here because the wildcard is in the middle.
        if (!entry.startsWith("*") && !entry.endsWith("*")) {
            throw new IllegalArgumentException(
                    "nonProxyHost entry '" + entry + "' contains a mid-string wildcard which is not supported.");
        }

        // Removes one leading and one trailing '*'. For example, "*.example.*" becomes
        // ".example.".
        String stripped = entry.replaceAll("^\\*|\\*$", "");

        // Catches "**", which strips down to nothing.
        if (stripped.isEmpty()) {
            throw new IllegalArgumentException(
                    "nonProxyHost entry '" + entry + "' reduces to an empty substring after wildcard stripping, "
                            + "which would match all hosts. "
                            + "If the intent is to bypass proxy for all hosts, remove the proxy configuration.");
        }

        // Catches inputs such as "**x" (which becomes "*x") or "***" (which becomes "*").
        if (stripped.contains("*")) {
            throw new IllegalArgumentException(
                    "nonProxyHost entry '" + entry + "' contains a mid-string wildcard which is not supported.");
        }

        log.warn("nonProxyHost entry '{}' uses wildcard syntax from AWS SDK v1. "
                + "The semantics have changed to substring matching. "
                + "The '*' has been stripped; entry is now treated as: '{}'", entry, stripped);
        return stripped;
    }

    /**
     * Converts a substring to a regex pattern for contains matching.
     *
     * @param substring The substring to match
     * @return Regex pattern that matches strings containing the substring
     */
    static String substringToContainsRegex(String substring) {
        if (StringUtils.isBlank(substring)) {
            // A blank input is returned unwrapped, so "" stays "".
            return substring;
        }
        // Only dots need escaping, because the other regex metacharacters are rejected during
        // validation. For example, "repo.local" becomes ".*repo\.local.*".
        String escaped = substring.replace(".", "\\.");
        return ".*" + escaped + ".*";
    }

    /**
     * Splits pipe-delimited non-proxy hosts string into a list.
     *
     * @param nonProxyHost pipe-delimited string of hosts
     * @return list of trimmed, non-blank host entries
     */
    static List<String> splitNonProxyHosts(String nonProxyHost) {
        if (StringUtils.isBlank(nonProxyHost)) {
            return List.of();
        }
        // split takes a regex, so the pipe must be escaped. For example, "a| |b" gives [a, b].
        return Arrays.stream(nonProxyHost.split("\\|"))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }
}
