// Stands in for the federation service's message of a repository's members and their tokens.
package org.jalrenor.rtfs.module.binariesTasks;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RemotesInfo {
    private final String repoKey;
    private final Map<String, String> urlsToTokensMap;
}
