package media.ebml;

import extractor.MediaInput;

import java.io.EOFException;

import util.ByteReader;

/* package */final class EbmlHeaderReader {

    private final ByteReader scratch;

    private int position;

    public EbmlHeaderReader() {
        scratch = new ByteReader(8);
    }

    /**
     * Searches the start of the input for an EBML header and checks that its child elements fit in it.
     *
     * @param input The input stream.
     * @return A boolean indicating if a header was found
     * @throws EOFException If the end of input is encountered.
     */
    public boolean readHeader(MediaInput input) throws EOFException {
        long inputLength = input.getLength();
        // Searches at most the first 1024 bytes, or the whole input if it is shorter. A length of
        // -1 means unknown.
        long bytesToSearch = (inputLength != -1 && inputLength <= 1024) ? inputLength : 1024;
        int headerStart = (int) bytesToSearch;
        input.peekBytes(scratch.data, 0, 4);
        // Reads the first four bytes as a big-endian ID. position counts the bytes peeked so far.
        long headerId = scratch.readUnsignedInt();
        position = 4;
        while (headerId != 0x1A45DFA3L) {
            // Fails once the search window is used up without a match.
            if (++position == headerStart) {
                return false;
            }
            input.peekBytes(scratch.data, 0, 1);
            // Shifts the next peeked byte into the low end of the 32-bit ID.
            headerId = headerId << 8 & 0xFFFFFF00L | scratch.data[0] & 0xFF;
        }
        long headerSize = readVint(input);
        long contentPosition = position;
        // A zero first byte gives Long.MIN_VALUE. A header of known length must also end before
        // the input does.
        if (headerSize == Long.MIN_VALUE || (inputLength != -1 && contentPosition + headerSize >= inputLength)) {
            return false;
        }
        // Walks the child elements by peeking only; each child advances position by its header and
        // payload.
        while (position < contentPosition + headerSize) {
            long elementId = readVint(input);
            if (elementId == Long.MIN_VALUE) { // Invalid element ID
                return false;
            }
            long size = readVint(input);
            if (size < 0 || size > Integer.MAX_VALUE) {
                return false;
            }
            if (size != 0) {
                input.skipPeekBytes((int) size);
                position += (int) size;
            }
        }
        // Children must end exactly at the header end; overshooting means they do not fit.
        return position == contentPosition + headerSize;
    }

    private long readVint(MediaInput input) throws EOFException {
        input.peekBytes(scratch.data, 0, 1);
        int value = scratch.data[0] & 0xFF;
        // A zero first byte has no length marker, so this returns Long.MIN_VALUE as a sentinel.
        if (value == 0) {
            return Long.MIN_VALUE;
        }
        int mask = 0x80;
        int length = 0;
        // Each leading zero bit adds one byte. For example, 0x40 0x02 has length 1 and value 2.
        while ((value & mask) == 0) {
            mask >>= 1;
            length++;
        }
        value &= ~mask;
        input.peekBytes(scratch.data, 1, length);
        for (int i = 0; i < length; i++) {
            value <<= 8;
            value |= scratch.data[i + 1] & 0xFF;
        }
        position += 1 + length;
        return value;
    }

}
