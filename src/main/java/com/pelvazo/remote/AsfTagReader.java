/*
 * Reads metadata from the start of an ASF stream into a caller-supplied Track. read checks the
 * first GUID, reads the header size and object count, then walks the header objects. It fills
 * title and artist from the content description object, and title, artist, album, genre and track
 * number from the extended content object; any other object is skipped by its size. Values are
 * read through the little-endian readUInt helpers, readGuid and readString, each adding to the
 * shared bytesRead counter that bounds the walk. The stream is consumed and closed by read,
 * whatever the outcome.
 */
package com.pelvazo.remote;

import com.pelvazo.media.Track;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class parses an ASF audio stream for metadata and returns a track object with the data if found
 *
 */
public class AsfTagReader implements TagReader {

    /**
     * GUIDs are held as the 32 uppercase hex characters that readGuid builds, so a plain equals
     * compares them; text built in any other byte order would not match.
     */
    private static String headerGuid = "75B22630668E11CFA6D900AA0062CE6C";
    private static String contentDescriptionGuid = "75B22633668E11CFA6D900AA0062CE6C";
    private static String extendedContentGuid = "D2D0A440E30711D297F000A0C95EA850";

    /**
     * Descriptor names from the extended content object are compared with equalsIgnoreCase, so
     * "wm/genre" matches as well as the stored spelling.
     */
    private static String titleName = "Title";
    private static String albumArtistName = "WM/AlbumArtist";
    private static String albumName = "WM/AlbumTitle";
    private static String genreName = "WM/Genre";
    private static String composerName = "WM/Composer";
    private static String trackNumberName = "WM/TrackNumber";
    
    /**
     * Count of bytes consumed through the read helpers, compared against headerSize to end the
     * object loop; it is instance state, not local to read.
     */
    private int bytesRead;

    public AsfTagReader() {
    }

    /****************************************************************************************************************
     *
     * Read the next tag
     *
     ****************************************************************************************************************/

    public final Track read(InputStream is, long maxBytes, Track current) {
        // The caller's Track is filled in place and returned. Title and artist from the content
        // description object overwrite existing values when their lengths are non-zero, while
        // extended descriptors only fill fields still null, or a track number still -1.
        Track track = current;

        try {

            // If the first GUID is not the expected header, null is returned, and the finally
            // block still closes the stream.
            String headerObjectId = readGuid(is);
            if (!headerGuid.equals(headerObjectId))
                return null;

            // The header size comes from the stream itself and limits how far the object loop
            // reads.
            long headerSize = readUInt64(is);

            // A count with the top bit set comes back negative from readUInt32, and the loop below
            // then runs no times.
            int headerCount = readUInt32(is);

            // Two reserved bytes follow the count; single-byte reads bypass the helpers, so
            // bytesRead is bumped by hand to stay in step with the stream.
            is.read(); // skip reserved.
            bytesRead++;
            is.read();
            bytesRead++;

            // The loop ends on whichever comes first: headerCount objects, bytesRead reaching
            // headerSize, or the early exit once title, artist and album are all set.
            for (int i = 0; i < headerCount; i++) {
                if (bytesRead >= headerSize)
                    break;

                // Each header object starts with a 16-byte GUID and an 8-byte size, 24 bytes in
                // all.
                String guid = readGuid(is);
                long size = readUInt64(is);

                if (contentDescriptionGuid.equals(guid)) {

                    // Five 16-bit byte lengths come first, then the strings in that same order, so
                    // title and author must be read before the remaining three are skipped
                    // together.
                    int titleLengthValue = readUInt16(is);
                    int authorLengthValue = readUInt16(is);
                    int copyrightLengthValue = readUInt16(is);
                    int descriptionLengthValue = readUInt16(is);
                    int ratingLengthValue = readUInt16(is);

                    if (titleLengthValue > 0)
                        track.title = readString(is, titleLengthValue);
                    if (authorLengthValue > 0)
                        track.artist = readString(is, authorLengthValue);
                    is.skip(copyrightLengthValue + descriptionLengthValue + ratingLengthValue);
                } else if (extendedContentGuid.equals(guid)) {

                    // Each descriptor is a name length, the name, a 16-bit value type, a value
                    // length and the value; the type is read only to stay aligned, and every value
                    // is decoded with readString.
                    int descriptorCount = readUInt16(is);

                    for (int j = 0; j < descriptorCount; j++) {
                        int descriptorLength = readUInt16(is);
                        String descriptorName = readString(is, descriptorLength);
                        int descriptorType = readUInt16(is);
                        int descriptorValueLength = readUInt16(is);
                        String descriptorValue = readString(is, descriptorValueLength);
                        
                        // The null checks make the first matching source win: a title already set
                        // by the content description object is not replaced here.
                        if (track.title == null && titleName.equalsIgnoreCase(descriptorName) )
                            track.title = descriptorValue;
                        
                        if (track.artist == null && albumArtistName.equalsIgnoreCase(descriptorName) )
                            track.artist = descriptorValue;
                        
                        albumName.equalsIgnoreCase(descriptorName);
                        if (track.album == null && albumName.equalsIgnoreCase(descriptorName) )
                            track.album = descriptorValue;
                        
                        if (track.genre == null && genreName.equalsIgnoreCase(descriptorName) )
                            track.genre = descriptorValue;
                        
                        // Composer fills artist only when nothing has set it yet: with descriptors
                        // ordered Composer then AlbumArtist, artist takes the composer's value and
                        // the later album artist is ignored.
                        if (track.artist == null && composerName.equalsIgnoreCase(descriptorName) )
                            track.artist = descriptorValue;
                        
                        // -1 marks an unset track number; a value such as "7" becomes 7, while
                        // "7/12" fails to parse and stays -1.
                        if (track.trackNumber == -1 && trackNumberName.equalsIgnoreCase(descriptorName) ) {
                            try {
                                track.trackNumber = Integer.parseInt(descriptorValue);
                            } catch (NumberFormatException e) {
                                // the track number is left unset
                            }
                        }
                    }

                } else {
                    // the size counts the 24 bytes of the GUID and size already read
                    is.skip(size - 24);
                }
                
                // Genre and track number are not part of this test, so they may remain unset when
                // the loop stops early.
                if ( track.title != null && track.artist != null && track.album != null )
                    break;
            }

        } catch (Exception e) {
            // return whatever was parsed so far
        } finally {
            // Closing in finally covers the null return, a normal end and any exception swallowed
            // above.
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return track;
    }

    /****************************************************************************************************************
     *
     * Read a string stored as little-endian 16 bit characters, skipping zero characters
     *
     ****************************************************************************************************************/

    private String readString(InputStream is, int length) throws IOException {
        // length is in bytes and each step consumes two, so an odd length reads one byte past it:
        // length 5 reads three characters, six bytes.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i += 2) {
            char c = (char) readUInt16(is);
            // Zero characters are dropped, so a terminating zero does not end up in the returned
            // text.
            if (c != 0x00) {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /****************************************************************************************************************
     *
     * Read a 128 bit GUID
     *
     ****************************************************************************************************************/

    private String readGuid(InputStream is) throws IOException {
        // The first three groups of 4, 2 and 2 bytes are reversed and the last 8 are kept in
        // order. Bytes 01 to 10 in hex give 04030201, 0605, 0807 and 090A0B0C0D0E0F10, joined into
        // 32 characters.
        return new StringBuffer().append(readHex(is, 4, true)).append(readHex(is, 2, true)).append(readHex(is, 2, true))
                .append(readHex(is, 8, false)).toString().toUpperCase();
    }

    /****************************************************************************************************************
     *
     * Read a series of values, converting the output to upper case hex values
     *
     ****************************************************************************************************************/

    private String readHex(InputStream is, int bytes, boolean reverse) throws IOException {
        String returnVal;

        StringBuffer sb = new StringBuffer();
        byte[] bytesToRead = new byte[bytes];
        is.read(bytesToRead);
        bytesRead += bytes;
        
        // Reversal turns a little-endian group into most-significant-first text, the form the GUID
        // constants use.
        if (reverse) {
            for (int i = bytesToRead.length - 1; i >= 0; i--) {
                // Masking with 0xff undoes the sign extension of Java bytes: byte -1 becomes 255,
                // written as ff.
                int unsignedByte = bytesToRead[i] & 0xff;
                sb.append(padHex(Integer.toHexString(unsignedByte)));
            }
        } else {
            for (int i = 0; i < bytesToRead.length; i++) {
                int unsignedByte = bytesToRead[i] & 0xff;
                sb.append(padHex(Integer.toHexString(unsignedByte)));
            }
        }

        returnVal = sb.toString().toUpperCase();

        return returnVal;
    }

    /****************************************************************************************************************
     *
     * Read a little-endian 16 bit value
     *
     ****************************************************************************************************************/

    private int readUInt16(InputStream is) throws IOException {
        byte[] b = new byte[2];
        is.read(b);
        bytesRead += 2;
        // Example: bytes FF 80 give 0x8000 | 0xFF = 0x80FF, 33023; the mask on the high byte
        // strips the sign bits left by shifting a negative byte.
        return (b[1] << 8 & 0xff00) | (b[0] & 0xff);
    }

    /****************************************************************************************************************
     *
     * Read a little-endian 32 bit value
     *
     ****************************************************************************************************************/

    private int readUInt32(InputStream is) throws IOException {
        byte[] b = new byte[4];
        is.read(b);
        bytesRead += 4;
        // The result is a signed int: bytes 01 00 00 00 give 1, while 00 00 00 80 give
        // Integer.MIN_VALUE.
        return (b[3] << 24 & 0xff000000) | (b[2] << 16 & 0xff0000) | (b[1] << 8 & 0xff00) | (b[0] & 0xff);
    }

    /****************************************************************************************************************
     *
     * Read a little-endian 64 bit value
     *
     ****************************************************************************************************************/

    private long readUInt64(InputStream is) throws IOException {
        byte[] b = new byte[8];
        is.read(b);
        bytesRead += 8;
        // The four high bytes are widened to long before shifting. The fourth needs its cast
        // because the int mask 0xff000000 is negative and would sign-extend into the upper bits
        // when widened. Bytes 10 00 00 00 00 00 00 00 give 16.
        return ((long) b[7] << 56 & 0xff00000000000000L) | ((long) b[6] << 48 & 0x00ff000000000000L)
                | ((long) b[5] << 40 & 0x0000ff0000000000L) | ((long) b[4] << 32 & 0x000000ff00000000L)
                | ((long) b[3] << 24 & 0xff000000L) | (b[2] << 16 & 0xff0000) | (b[1] << 8 & 0xff00) | (b[0] & 0xff);
    }

    /****************************************************************************************************************
     *
     * Pad a hex value to 2 characters
     *
     ****************************************************************************************************************/

    private String padHex(String value) {
        // Integer.toHexString gives one digit for values below 16, so 10 becomes "a" and is padded
        // to "0a"; readHex uppercases it afterwards.
        return (value.length() == 1) ? new StringBuffer().append("0").append(value).toString() : value;
    }
}
