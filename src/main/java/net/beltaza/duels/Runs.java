/*
 * Compresses a stream of ints into (length, value) pairs of unsigned varints and reads them back
 * one value at a time. Writer counts repeats of the last value and writes a pair when the value
 * changes or finish is called. Reader decodes a pair and hands out its value until the count
 * reaches zero, then decodes the next.
 */
package net.beltaza.duels;

import java.io.ByteArrayOutputStream;

/**
 * Run-length encoding of ints: each run is stored as two varints,
 * its length followed by its value.
 */
public final class Runs {

    private Runs() {}

    /** Packs a sequence of ints into runs. */
    public static final class Writer {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        private int current = -1;
        private int length;

        /** Append the next value, extending the current run if it repeats. */
        public void add(int value) {
            if (value == current) {
                length++;
            } else {
                // The run just ended is written before the new one starts: adding 5, 5, 5, 7
                // writes 03 05 when 7 arrives and 01 07 at finish.
                flush();
                current = value;
                length = 1;
            }
        }

        private void flush() {
            if (length > 0) {
                varint(out, length);
                varint(out, current);
            }
            length = 0;
        }

        /** The packed bytes written so far. */
        public byte[] finish() {
            // The stream itself is not reset, so later adds append after the bytes already
            // returned.
            flush();
            current = -1;
            return out.toByteArray();
        }
    }

    /** Unpacks runs written by {@link Writer}. */
    public static final class Reader {

        private final byte[] data;
        private int pos;
        private int remaining;
        private int current;

        public Reader(byte[] data) {
            this.data = data == null ? new byte[0] : data;
        }

        /** The next value, or <b>{@code -1}</b> when the data runs out. */
        public int next() {
            if (remaining == 0) {
                if (pos >= data.length) return -1;
                remaining = varint();
                current = varint();
                // A zero length read from the data ends reading, just as running out of data does.
                if (remaining <= 0) return -1;
            }
            remaining--;
            return current;
        }

        private int varint() {
            int result = 0;
            int shift = 0;
            while (pos < data.length) {
                int b = data[pos++] & 0xFF;
                result |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                // Stops after at most five bytes, enough for 32 bits.
                if (shift > 28) break;
            }
            return result;
        }
    }

    /** Seven bits per byte; the high bit says a byte follows. Unsigned, so any int fits. */
    static void varint(ByteArrayOutputStream out, int value) {
        int v = value;
        // Loops while bits above the low seven remain: 300 is written as 0xAC then 0x02, and any
        // negative int takes five bytes.
        while ((v & 0xFFFFFF80) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }
}
