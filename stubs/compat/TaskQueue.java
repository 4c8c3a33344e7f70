package compat;

/**
 * A serial queue handed in by the caller of UpdateTask's default task: told to start its next task
 * once the current one ends.
 */
public interface TaskQueue {
    void scheduleNext();
}
