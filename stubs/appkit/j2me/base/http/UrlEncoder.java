/* Stand-in for the outside application kit: URL-encodes text as UTF-8 (null gives ""). */
package appkit.j2me.base.http;

public final class UrlEncoder {
    private static final String SAFE = "-_.*";
    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String s) {
        if (s == null)
            return "";
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || SAFE.indexOf(b) != -1)
                out.append((char) b);
            else if (b == ' ')
                out.append('+');
            else
                out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
        }
        return out.toString();
    }
}
