/*
 * Robolectric tests of TaskChain: each task gets a step to call when it is done, and the chain
 * starts the next task only from that call. Tasks here either call back at once or park their step
 * in pending, so the test decides when to release it.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskChainTest {

    private final List<String> ran = new ArrayList<>();
    private final List<GameTask.Task.TaskChainStep> pending = new ArrayList<>();

    /** Records its run and keeps the step, calling back only when the test says so. */
    private GameTask.Task waiting(String name) {
        return step -> {
            ran.add(name);
            pending.add(step);
        };
    }

    /** Records its run and calls back at once. */
    private GameTask.Task synchronous(String name) {
        return step -> {
            ran.add(name);
            step.run();
        };
    }

    @Test
    public void tasksRunInOrderEachAfterThePreviousCallsBack() {
        TaskChain chain = new TaskChain.Builder().add(waiting("a")).add(waiting("b")).build();
        chain.run();
        // b waits until a's parked step is run.
        assertEquals(Arrays.asList("a"), ran);
        pending.get(0).run();
        assertEquals(Arrays.asList("a", "b"), ran);
    }

    @Test
    public void aTaskCallingBackSynchronouslyStartsTheNextOne() {
        // Synchronous callbacks cascade within one run() call until a task parks its step.
        new TaskChain.Builder().add(synchronous("a")).add(synchronous("b")).add(waiting("c")).build().run();
        assertEquals(Arrays.asList("a", "b", "c"), ran);
    }

    @Test
    public void afterTheLastCallbackRunAndAddTaskDoNothing() {
        TaskChain chain = new TaskChain.Builder().add(synchronous("a")).build();
        chain.run();
        chain.addTask(synchronous("late"));
        // Once the last task has called back the chain is finished, so neither a late task nor
        // another run has any effect.
        chain.run();
        assertEquals(Arrays.asList("a"), ran);
    }

    @Test
    public void anEmptyChainDoesNothing() {
        TaskChain chain = new TaskChain.Builder().build();
        chain.run();
        chain.addTask(synchronous("a"));
        assertEquals(Arrays.asList(), ran);
        // An empty chain's run does not finish it: a task added afterwards still runs on the next
        // run call.
        chain.run();
        assertEquals(Arrays.asList("a"), ran);
    }
}
