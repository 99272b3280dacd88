/* Stand-in for the outside UI toolkit: number formatting. */
package uikit.j2me.util;

public final class NumberUtil {
    /** A slider value (a decimal string) as a decimal string; no value gives "0" */
    public static String toDecimalString(String value) {
        return value == null || value.length() == 0 ? "0" : value;
    }
}
