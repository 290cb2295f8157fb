/*
 * Encodes and decodes values in a growable little-endian byte array. Writes append at length and
 * grow buf as needed; reads move position forward from 0 toward length. A failed read either
 * throws or gives a default, depending on the exception flag.
 */
package org.telegram.tgnet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * TL encoding in a byte array, little-endian. A new instance is written to and read back with
 * {@link #toByteArray()}; one made from bytes is read from the start.
 */
public class SerializedData extends AbstractSerializedData {

    /**
     * Fixed int32 markers that stand for true and false on the wire.
     */
    static final int BOOL_TRUE = 0x4e450b01;
    static final int BOOL_FALSE = 0x4e450b00;

    private byte[] buf;
    /**
     * End of the valid bytes: the write end for a new buffer, the input size for wrapped bytes.
     */
    private int length;
    private int position;

    public SerializedData() {
        // A small starting capacity that ensure enlarges as writes need it.
        buf = new byte[32];
    }

    public SerializedData(byte[] data) {
        // The given array is used directly, not copied.
        buf = data;
        length = data.length;
    }

    public byte[] toByteArray() {
        // Copies only the written bytes, not the spare capacity.
        return Arrays.copyOf(buf, length);
    }

    public int remaining() {
        return length - position;
    }

    private void ensure(int bytes) {
        if (length + bytes > buf.length) {
            // Capacity at least doubles, so a long run of writes copies the array only a
            // logarithmic number of times.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, length + bytes));
        }
    }

    private void put(long x, int bytes) {
        ensure(bytes);
        for (int i = 0; i < bytes; i++) {
            // Low byte first, so 0x01020304 is written as 04 03 02 01.
            buf[length++] = (byte) (x >> (8 * i));
        }
    }

    /** Returns false (or throws) when fewer than {@code bytes} remain. */
    private boolean has(int bytes, boolean exception) {
        // A negative count fails as well, which catches a corrupt length prefix in readByteArray.
        if (bytes >= 0 && bytes <= remaining()) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("truncated TL data at " + position);
        }
        // Without the exception flag, the cursor jumps to the end, so every later read also fails
        // and returns its default.
        position = length;
        return false;
    }

    private long take(int bytes) {
        long x = 0;
        for (int i = 0; i < bytes; i++) {
            // The 0xffL mask stops sign extension of bytes of 0x80 and above.
            x |= (buf[position++] & 0xffL) << (8 * i);
        }
        return x;
    }

    @Override
    public void writeInt32(int x) {
        put(x, 4);
    }

    @Override
    public void writeInt64(long x) {
        put(x, 8);
    }

    @Override
    public void writeBool(boolean value) {
        writeInt32(value ? BOOL_TRUE : BOOL_FALSE);
    }

    @Override
    public void writeDouble(double d) {
        // Raw bits keep NaN payloads exactly as they are.
        writeInt64(Double.doubleToRawLongBits(d));
    }

    @Override
    public void writeByteArray(byte[] b) {
        // A 4-byte length prefix followed by the raw bytes.
        writeInt32(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, buf, length, b.length);
        length += b.length;
    }

    @Override
    public void writeString(String s) {
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int readInt32(boolean exception) {
        return has(4, exception) ? (int) take(4) : 0;
    }

    @Override
    public long readInt64(boolean exception) {
        return has(8, exception) ? take(8) : 0;
    }

    @Override
    public boolean readBool(boolean exception) {
        int x = readInt32(exception);
        if (x == BOOL_TRUE) {
            return true;
        }
        // Without the exception flag, any value that is not BOOL_TRUE reads as false.
        if (x != BOOL_FALSE && exception) {
            throw new RuntimeException(String.format("not a bool: 0x%08x", x));
        }
        return false;
    }

    @Override
    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }

    @Override
    public byte[] readByteArray(boolean exception) {
        int n = readInt32(exception);
        // A failed length read or too few remaining bytes gives an empty array.
        if (!has(n, exception)) {
            return new byte[0];
        }
        byte[] b = Arrays.copyOfRange(buf, position, position + n);
        position += n;
        return b;
    }

    @Override
    public String readString(boolean exception) {
        // Decodes the bytes as UTF-8, matching writeString.
        return new String(readByteArray(exception), StandardCharsets.UTF_8);
    }
}
