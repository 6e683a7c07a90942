/*
 * Holds the executor factory, which every constructor sets. The all-arguments constructor also
 * sets two executors and the config service; the one-argument constructor leaves those three null.
 */
package org.jalrenor.storage.common;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;

/**
 * What the hosting program shares with every binary provider.
 */
@Getter
@RequiredArgsConstructor
@AllArgsConstructor
public class BinaryStoreContext {
    private final BinaryStoreExecutorFactory binaryStoreExecutorFactory;
    private BinaryStoreExecutor federatedTaskExecutorService;
    private BinaryStoreExecutor updateFederatedStatusSchedulerService;
    private BinaryStoreConfigService binaryStoreConfigService;
}
