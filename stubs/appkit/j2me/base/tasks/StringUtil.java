/* Stand-in for the outside application kit: string helpers. */
package appkit.j2me.base.tasks;

import java.util.Vector;

public final class StringUtil {
    /** Splits at each separator; empty chunks are kept */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
