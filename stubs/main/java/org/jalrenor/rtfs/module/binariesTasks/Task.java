// Stands in for the federation service's binary task message.
package org.jalrenor.rtfs.module.binariesTasks;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class Task {
    @Builder.Default
    private final String taskId = "";
    @Builder.Default
    private final String sha1 = "";
    @Builder.Default
    private final String repoKey = "";
    private final STATUS status;
}
