package org.jalrenor.storage.binstore.providers.base;

import org.jalrenor.storage.common.FederationTaskModel;

/**
 * A provider that runs the federation service's tasks.
 */
public interface FederatedTaskHandler {

    void handleTask(FederationTaskModel task);
}
