// Stands in for the federation service's task status message enum.
package org.jalrenor.rtfs.module.binariesTasks;

public enum STATUS {
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    NOT_FOUND,
    NOT_RELEVANT
}
