/*
 * Builds a byte message in a heap buffer that grows on demand; each write first makes room, and
 * toByteArray copies out only the bytes up to the current position.
 */
package com.ixtefen.android.vodka.utils;

import java.nio.ByteBuffer;

/**
 * Growable big-endian byte writer for data-channel messages.
 */
public class ByteBufferWriter {
    private ByteBuffer buffer;

    public ByteBufferWriter(int initialCapacity) {
        // A capacity of 0 or less becomes 1, so doubling always makes progress.
        buffer = ByteBuffer.allocate(Math.max(1, initialCapacity));
    }

    public void writeByte(int value) {
        ensureRemaining(1);
        buffer.put((byte) value);
    }

    public void writeInt(int value) {
        ensureRemaining(4);
        buffer.putInt(value);
    }

    public void writeLong(long value) {
        ensureRemaining(8);
        buffer.putLong(value);
    }

    public void writeBytes(byte[] bytes) {
        ensureRemaining(bytes.length);
        buffer.put(bytes);
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        byte[] out = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, out, 0, out.length);
        return out;
    }

    private void ensureRemaining(int needed) {
        if (buffer.remaining() >= needed) {
            return;
        }
        // Takes the larger of double the capacity or exactly what is needed: 16 of 16 bytes used
        // plus 8 more gives 32, plus 40 more gives 56; flip then copies just the written bytes
        // across.
        int capacity = Math.max(buffer.capacity() * 2, buffer.position() + needed);
        ByteBuffer grown = ByteBuffer.allocate(capacity);
        buffer.flip();
        grown.put(buffer);
        buffer = grown;
    }
}
