/* Stand-in for the outside application kit: runs a task on its own thread and reports to its
   listener 600 (started), 700 (ended: busy off), then the outcome: 100 (done), 200 (failed) or
   400 (cancelled). The outcome comes last because a listener may open a popup for it that its
   700 handler would otherwise close (PlayerScreen's language list). */
package appkit.j2me.base.tasks;

public final class TaskRunner implements Runnable {
    private final Task task;
    private final TaskListener listener;

    private TaskRunner(Task task, TaskListener listener) {
        this.task = task;
        this.listener = listener;
    }

    public static void execute(Task task, TaskListener listener) {
        start(task, listener, -1);
    }

    public static void start(Task task, TaskListener listener) {
        execute(task, listener);
    }

    public static void run(Task task, TaskListener listener) {
        execute(task, listener);
    }

    /** The app passes -1 (no timeout) only, so no timer is kept */
    public static void start(Task task, TaskListener listener, long timeout) {
        new Thread(new TaskRunner(task, listener)).start();
    }

    public void run() {
        report(new TaskEvent(task, 600, null));
        TaskEvent outcome;
        try {
            task.execute(this);
            outcome = new TaskEvent(task, task.cancelled ? 400 : 100, null);
        } catch (Throwable t) {
            outcome = new TaskEvent(task, task.cancelled ? 400 : 200, t);
        }
        report(new TaskEvent(task, 700, null));
        report(outcome);
    }

    private synchronized void report(TaskEvent event) {
        if (listener == null)
            return;
        try {
            listener.onEvent(event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
