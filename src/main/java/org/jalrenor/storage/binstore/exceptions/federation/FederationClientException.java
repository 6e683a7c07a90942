package org.jalrenor.storage.binstore.exceptions.federation;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * A federation request that fails with the HTTP status to answer it with.
 */
@Getter
public class FederationClientException extends RuntimeException {
    private final HttpStatus httpStatus;

    public FederationClientException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }
}
