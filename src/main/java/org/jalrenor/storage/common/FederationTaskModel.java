package org.jalrenor.storage.common;

/**
 * A federation task: import the binary of this sha1 for the repo key, preferring the member at the
 * origin URL (may be null).
 */
public record FederationTaskModel(String taskId, String sha1, String repoKey, String originUrl) {
}
