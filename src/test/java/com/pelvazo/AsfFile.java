/*
 * Builds in memory a minimal ASF byte image for the library scan to read: a header object that
 * counts three child objects, then those objects, then a run of zero bytes. object() writes each
 * child as a GUID from guid(), a 64-bit little-endian size and a body. Strings go through utf16(),
 * so every stored length is a byte count that includes the two-byte terminator.
 */
package com.pelvazo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A WMA (ASF) file holding file properties, then a title, an author, a copyright and an album, for the scan to read */
final class AsfFile {
    static byte[] of(String title, String artist, String album) throws Exception {
        byte[] t = utf16(title), a = utf16(artist), c = utf16("(c) " + artist), name = utf16("WM/AlbumTitle"), value = utf16(album);
        ByteBuffer cd = le(10 + t.length + a.length + c.length).putShort((short) t.length).putShort((short) a.length)
                .putShort((short) c.length).putShort((short) 0).putShort((short) 0).put(t).put(a).put(c);
        // One descriptor: a count of 1, the name length and name, a 16-bit value type of 0, then
        // the value length and the album text.
        ByteBuffer ext = le(10 + name.length + value.length).putShort((short) 1).putShort((short) name.length).put(name)
                .putShort((short) 0).putShort((short) value.length).put(value);
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        object(objects, "8CABDCA1A94711CF8EE400C00C205365", new byte[80]);
        object(objects, "75B22633668E11CFA6D900AA0062CE6C", cd.array());
        object(objects, "D2D0A440E30711D297F000A0C95EA850", ext.array());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(guid("75B22630668E11CFA6D900AA0062CE6C"));
        // The header size covers its own 30 bytes (16 GUID, 8 size, 4 count, 2 single bytes) plus
        // every child object. The count of 3 matches the three object() calls above.
        file.write(le(14).putLong(30 + objects.size()).putInt(3).put((byte) 1).put((byte) 2).array());
        objects.writeTo(file);
        file.write(new byte[256]);
        return file.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, String id, byte[] body) throws Exception {
        out.write(guid(id));
        // The object size includes the 24-byte GUID and size prefix, so an 80-byte body gives 104.
        out.write(le(8).putLong(24 + body.length).array());
        out.write(body);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] utf16(String s) throws Exception {
        return (s + "\0").getBytes("UTF-16LE");
    }

    /** A GUID as ASF stores it: the first three groups little-endian */
    private static byte[] guid(String hex) {
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Reverses the first 4 bytes, then the next 2 and the next 2, and keeps the last 8 in
        // order. For example, "75B22630…" starts with the bytes 30 26 B2 75.
        return new byte[] { b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15] };
    }
}
