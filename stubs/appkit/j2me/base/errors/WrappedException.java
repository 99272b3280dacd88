/* Stand-in for the outside application kit: a task failure with a user-facing message and its cause. */
package appkit.j2me.base.errors;

public class WrappedException extends Exception {
    public WrappedException(String message) {
        super(message);
    }

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
