// Stands in for the federation service's message of a batch of binary tasks.
package org.jalrenor.rtfs.module.binariesTasks;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Tasks {
    private final List<Task> tasks;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Task> tasks = new ArrayList<>();

        public Builder addAllTasks(Iterable<Task> values) {
            values.forEach(tasks::add);
            return this;
        }

        public Tasks build() {
            return new Tasks(List.copyOf(tasks));
        }
    }
}
