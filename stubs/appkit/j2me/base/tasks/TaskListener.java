/* Stand-in for the outside application kit: receives a task's events. */
package appkit.j2me.base.tasks;

public interface TaskListener {
    void onEvent(TaskEvent event);
}
