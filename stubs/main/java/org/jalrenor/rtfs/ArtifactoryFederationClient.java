// Stands in for the federation service's gRPC client: members per repo key, inserted tasks and task statuses, in memory.
package org.jalrenor.rtfs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.jalrenor.rtfs.module.binariesTasks.RemotesInfo;
import org.jalrenor.rtfs.module.binariesTasks.STATUS;
import org.jalrenor.rtfs.module.binariesTasks.Task;
import org.jalrenor.rtfs.module.binariesTasks.Tasks;

public class ArtifactoryFederationClient {
    private final Map<String, Map<String, String>> remotesPerRepoKey = new ConcurrentHashMap<>();
    @Getter
    private final List<Task> insertedTasks = new CopyOnWriteArrayList<>();
    private final Map<String, STATUS> taskStatuses = new ConcurrentHashMap<>();

    /**
     * Registers the members (url to token) of a repository.
     */
    public void putRemotes(String repoKey, Map<String, String> urlsToTokens) {
        remotesPerRepoKey.put(repoKey, Map.copyOf(urlsToTokens));
    }

    /**
     * The members of the task's repo key, or, without one, of the repo key of a task inserted for
     * its sha1; no members when neither is known.
     */
    public RemotesInfo getRemotes(Task task) {
        String repoKey = task.getRepoKey().isEmpty() ? insertedTasks.stream()
                .filter(inserted -> inserted.getSha1().equals(task.getSha1()))
                .map(Task::getRepoKey)
                .findFirst()
                .orElse("") : task.getRepoKey();
        return new RemotesInfo(repoKey, remotesPerRepoKey.getOrDefault(repoKey, Map.of()));
    }

    public void insertTasks(Tasks tasks) {
        insertedTasks.addAll(tasks.getTasks());
    }

    public void updateTask(Task task) {
        taskStatuses.put(task.getTaskId(), task.getStatus());
    }

    public STATUS getTaskStatus(String taskId) {
        return taskStatuses.get(taskId);
    }
}
