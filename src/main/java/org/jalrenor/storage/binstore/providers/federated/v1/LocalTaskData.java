package org.jalrenor.storage.binstore.providers.federated.v1;

/**
 * A downloaded binary waiting in the temp dir, under fileName, to be stored locally.
 */
public record LocalTaskData(String fileName, String sha1, String repoKey) {
}
