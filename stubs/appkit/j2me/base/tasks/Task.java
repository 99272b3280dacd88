/* Stand-in for the outside application kit: a background task that TaskRunner runs on its own thread. */
package appkit.j2me.base.tasks;

import appkit.j2me.base.errors.WrappedException;

public class Task {
    /** Set by cancel(); tasks read it between their steps */
    protected volatile boolean cancelled;

    /** Does the task's work; subclasses call this first */
    public void execute(TaskRunner runner) throws WrappedException {
    }

    public void cancel() {
        cancelled = true;
    }
}
