package app.tasks;

public class GameTask {

    public interface Task {
        /**
         * Does the task's work, then calls step.run() once it is done.
         */
        void execute(TaskChainStep step);

        interface TaskChainStep {
            void run();
        }
    }
}
