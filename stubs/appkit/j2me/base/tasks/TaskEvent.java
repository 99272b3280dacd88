/* Stand-in for the outside application kit: what a TaskRunner reports about a task. */
package appkit.j2me.base.tasks;

public final class TaskEvent {
    private final Task task;
    private final int code;
    private final Throwable error;

    TaskEvent(Task task, int code, Throwable error) {
        this.task = task;
        this.code = code;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return getCode();
    }

    public int getStatus() {
        return getCode();
    }

    public Task getTask() {
        return task;
    }

    public Task getPayload() {
        return getTask();
    }

    public Throwable getError() {
        return error;
    }
}
