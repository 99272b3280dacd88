/*
 * Reads the 10-byte header, and when it starts with "ID3" it reads the whole tag body, whose size
 * is a syncsafe integer, and walks its frames for the text fields. If the title or artist is still
 * missing and the file is long enough, it skips ahead to the last 128 bytes and reads an ID3v1
 * "TAG" block. Values already on the track are never overwritten, so ID3v2 wins over ID3v1. The
 * stream is closed at the end whatever happens.
 */
package com.pelvazo.remote;

import java.io.IOException;
import java.io.InputStream;

import com.pelvazo.media.Track;

/** Reads the ID3v2 title, artist, album, genre and track frames of an MP3 file, or its ID3v1 tag */
public class Id3TagReader implements TagReader {
    public Id3TagReader() {
    }

    public final Track read(InputStream in, long size, Track track) {
        try {
            long read = 0;
            byte[] header = new byte[10];
            read += fill(in, header);
            // header[3] is the major version, which decides the frame layout in readFrames.
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                int version = header[3];
                byte[] tag = new byte[syncsafe(header, 6)];
                read += fill(in, tag);
                readFrames(tag, version, track);
            }
            // The ID3v1 block lies at or after the bytes already consumed only when size - 128 >=
            // read. For example, with no ID3v2 tag and a size of 5000, read is 10, so 4862 bytes
            // are skipped and the block starts at 4872. The loop repeats because skip can move
            // fewer bytes than asked.
            if ((track.title == null || track.artist == null) && size - 128 >= read) {
                for (long skip = size - 128 - read; skip > 0;)
                    skip -= Math.max(1, in.skip(skip));
                byte[] v1 = new byte[128];
                if (fill(in, v1) == 128 && v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
                    track.title = first(track.title, latin(v1, 3, 30));
                    track.artist = first(track.artist, latin(v1, 33, 30));
                    track.album = first(track.album, latin(v1, 63, 30));
                    // ID3v1.1 keeps a track number in byte 126 when byte 125 is zero; & 0xff reads
                    // it unsigned, so 200 stays 200.
                    if (v1[125] == 0 && v1[126] != 0 && track.trackNumber == -1)
                        track.trackNumber = v1[126] & 0xff;
                }
            }
        } catch (IOException e) {
            // what was read so far is kept
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return track;
    }

    private static void readFrames(byte[] tag, int version, Track track) {
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // Version 2 frames have 3-letter ids and 6-byte headers, while later versions have
        // 4-letter ids and 10-byte headers. A zero byte at a frame start is padding and ends the
        // walk, as does a header that would run past the tag.
        for (int at = 0; at + headerLength <= tag.length && tag[at] != 0;) {
            String id = new String(tag, at, idLength);
            // In version 3 the size bytes 00 00 01 05 give 261. In version 4 the same size is
            // written syncsafe as 00 00 02 05, which gives 2*128+5 = 261.
            int length = version == 2 ? (tag[at + 3] & 0xff) << 16 | (tag[at + 4] & 0xff) << 8 | (tag[at + 5] & 0xff)
                    : version == 4 ? syncsafe(tag, at + 4) : (int) big(tag, at + 4);
            at += headerLength;
            // A zero or oversize length stops the walk instead of reading outside the tag.
            if (length <= 0 || at + length > tag.length)
                break;
            String value = text(tag, at, length);
            if (id.equals("TIT2") || id.equals("TT2"))
                track.title = first(track.title, value);
            else if (id.equals("TPE1") || id.equals("TP1"))
                track.artist = first(track.artist, value);
            else if (id.equals("TALB") || id.equals("TAL"))
                track.album = first(track.album, value);
            else if (id.equals("TCON") || id.equals("TCO"))
                track.genre = first(track.genre, value);
            else if ((id.equals("TRCK") || id.equals("TRK")) && track.trackNumber == -1) {
                // A value such as "3/12" is cut at the slash before parsing. A value that is not a
                // number leaves the track number at -1.
                int slash = value.indexOf('/');
                try {
                    track.trackNumber = Integer.parseInt((slash == -1 ? value : value.substring(0, slash)).trim());
                } catch (NumberFormatException e) {
                }
            }
            at += length;
        }
    }

    /** A text frame: an encoding byte, then ISO-8859-1, UTF-16 with a byte order mark, UTF-16BE or UTF-8 */
    private static String text(byte[] b, int at, int length) {
        try {
            int encoding = b[at];
            // Encoding byte 0, or any value not listed, falls back to ISO-8859-1. The text ends at
            // the first NUL and is trimmed.
            String charset = encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1";
            String value = new String(b, at + 1, length - 1, charset);
            int end = value.indexOf('\0');
            return (end == -1 ? value : value.substring(0, end)).trim();
        } catch (IOException e) {
            return null;
        }
    }

    private static String latin(byte[] b, int at, int length) {
        int end = at;
        while (end < at + length && b[end] != 0)
            end++;
        return new String(b, at, end - at).trim();
    }

    private static String first(String current, String value) {
        // Keeps the current value unless it is null and the new one is non-empty, so the first
        // frame of a kind wins.
        return current != null || value == null || value.length() == 0 ? current : value;
    }

    /**
     * Each byte adds 7 bits, so 00 00 02 01 becomes 2*128+1 = 257.
     */
    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static long big(byte[] b, int at) {
        return (long) (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the count, which is short
     * when the file ends first.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        for (int n; read < buffer.length && (n = in.read(buffer, read, buffer.length - read)) > 0;)
            read += n;
        return read;
    }
}
