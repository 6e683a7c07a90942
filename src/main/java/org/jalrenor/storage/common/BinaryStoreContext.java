package org.jalrenor.storage.common;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;

/**
 * What the hosting program shares with every binary provider.
 */
@Getter
@RequiredArgsConstructor
public class BinaryStoreContext {
    private final BinaryStoreExecutorFactory binaryStoreExecutorFactory;
}
