/*
 * Runs tasks one at a time, passing the chain to each as its callback, so the next task starts
 * only when run() is called again. The Builder's list goes straight to the constructor, and once
 * every task has started, a further run() clears it and sets it to null.
 */
package app.tasks;

import com.common.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskChain implements GameTask.Task.TaskChainStep {
    private String name = "GameTask-FirstSceneChain";
    private int index = 0;
    private List<GameTask.Task> tasks;

    public TaskChain(List<GameTask.Task> tasks) {
        this.tasks = tasks;
    }

    private void finish() {
        Logger.log(name, "所有任务执行完毕");
        // This also empties the Builder's list, since the chain holds that same list and not a
        // copy.
        tasks.clear();
        tasks = null;
    }

    public void addTask(GameTask.Task task) {
        if (tasks != null) {
            tasks.add(task);
        }
    }

    // Runs the next task with this chain as its callback; once all have run, the chain is cleared.
    @Override
    public void run() {
        // An empty list never reaches finish, and after finish the null list makes later calls
        // return at once.
        if (tasks == null || tasks.isEmpty()) return;
        if (index < tasks.size()) {
            GameTask.Task task = tasks.get(index);
            // The index moves before execute, so a task that calls back at once starts the next
            // task instead of itself.
            index++;
            task.execute(this);
        } else {
            finish();
        }
    }

    public static class Builder {
        private List<GameTask.Task>tasks = new ArrayList<>();

        public TaskChain build() {
            return new TaskChain(tasks);
        }

        public Builder add(GameTask.Task task) {
            tasks.add(task);
            return this;
        }

    }
}
