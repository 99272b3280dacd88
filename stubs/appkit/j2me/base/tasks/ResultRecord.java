/* Stand-in for the outside application kit: one record of a task's result, field name to value. */
package appkit.j2me.base.tasks;

import java.util.Hashtable;

public class ResultRecord extends Hashtable {
}
