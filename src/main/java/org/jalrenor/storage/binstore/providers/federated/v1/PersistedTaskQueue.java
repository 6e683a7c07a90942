package org.jalrenor.storage.binstore.providers.federated.v1;

/**
 * A queue of tasks that outlives a restart; the v1 handler's caller hands it in.
 */
public interface PersistedTaskQueue<T> {

    void add(T task);
}
