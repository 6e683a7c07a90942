package org.jalrenor.storage.binstore.providers.base;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.common.BinaryStoreContext;

/**
 * The hosting program's services, handed to every provider of a chain.
 */
@Getter
@RequiredArgsConstructor
public class BinaryProviderCallbackService {
    private final BinaryProviderConfig binaryProviderConfig;
    private final BinaryStoreContext binaryStoreContext;
}
