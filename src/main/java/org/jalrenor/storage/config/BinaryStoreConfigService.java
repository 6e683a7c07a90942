package org.jalrenor.storage.config;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.rtfs.ArtifactoryFederationClient;

/**
 * The hosting program's settings that providers read at run time; the federation client is null
 * until it is connected.
 */
@Getter
@Setter
public class BinaryStoreConfigService {
    private volatile ArtifactoryFederationClient federationClient;
}
