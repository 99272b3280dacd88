/* Stand-in for the outside application kit: the network could not be reached. */
package appkit.j2me.base.errors;

public class NetworkException extends WrappedException {
    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
