package org.jalrenor.common;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;

/**
 * Logs an exception with its stack trace when debug is on, and with its message alone otherwise.
 */
@UtilityClass
public class ExceptionLogUtils {

    public void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.warn("{}: {}", message, causeMessage(e));
        }
    }

    public void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{}: {}", message, causeMessage(e));
        }
    }

    private String causeMessage(Throwable e) {
        return e.getCause() != null ? e.getMessage() + " (" + e.getCause().getMessage() + ")" : e.getMessage();
    }
}
