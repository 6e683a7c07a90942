package org.jalrenor.storage.binstore.exceptions.federation;

import lombok.Getter;

import org.jalrenor.rtfs.module.binariesTasks.STATUS;

/**
 * A failed call to the federation service, with the status that a task gets for it.
 */
@Getter
public class FederationClientInternalException extends RuntimeException {
    private final STATUS statusCode;

    public FederationClientInternalException(String message, STATUS statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
