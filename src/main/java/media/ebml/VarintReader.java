/*
 * Reads EBML variable-length integers, where the first byte's leading set bit gives the total byte
 * count. findLengthFromMask finds that count, and bytesToLong builds the big-endian value,
 * optionally clearing the marker bit. Example: bytes 0x41, 0x23 give length 2 and value 0x4123, or
 * 0x0123 with the mask removed.
 */
package media.ebml;

import extractor.MediaInput;

import java.io.EOFException;

/* package */final class VarintReader {

    private static final long[] LENGTH_MASKS = {
            0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
    };

    private final byte[] buffer;

    private int state;
    private int length;

    public VarintReader() {
        buffer = new byte[8];
    }

    public static long bytesToLong(byte[] data, int length, boolean removeLengthMask) {
        long value = data[0] & 0xFFL;
        if (removeLengthMask) {
            value &= ~LENGTH_MASKS[length - 1];
        }
        for (int i = 1; i < length; i++) {
            value <<= 8;
            value |= data[i] & 0xFFL;
        }
        return value;
    }

    public static int findLengthFromMask(int mask) {
        for (int i = 0; i < LENGTH_MASKS.length; i++) {
            if ((mask & LENGTH_MASKS[i]) != 0) {
                return i + 1;
            }
        }
        return -1;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns -1 when tryReadFully reports no first byte, and -2 when the length exceeds
     * maximumAllowedLength. A zero first byte has no marker bit and throws. State 1 records that
     * the first byte was consumed, so if readFully throws EOFException, a retry reads only the
     * remaining bytes.
     */
    public long readVarint(MediaInput input, boolean allowEndOfInput, boolean removeLengthMask,
                           int maximumAllowedLength) throws EOFException {
        if (state == 0) {
            if (!input.tryReadFully(buffer, 0, 1, allowEndOfInput)) {
                return -1;
            }
            length = findLengthFromMask(buffer[0] & 0xFF);
            if (length == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            }
            state = 1;
        }

        if (length > maximumAllowedLength) {
            state = 0;
            return -2;
        }
        if (length != 1) {
            input.readFully(buffer,  1, length - 1);
        }
        state = 0;
        return bytesToLong(buffer, length, removeLengthMask);
    }

    public void reset() {
        state = 0;
        length = 0;
    }

}
