/*
 * Reads from a duplicate of the given buffer, so reads move only the copy's position, never the
 * caller's.
 */
package com.ixtefen.android.vodka.utils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Big-endian reader over a received buffer, from its position to its limit. Reading past the end
 * throws BufferUnderflowException.
 */
public class ByteBufferReader {
    private final ByteBuffer buffer;

    public ByteBufferReader(ByteBuffer buffer) {
        this.buffer = buffer.duplicate();
    }

    public byte readByte() {
        return buffer.get();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public byte[] readBytes(int length) {
        // Checks the length up front, so a negative or too-large length throws the same
        // BufferUnderflowException as the other reads before any array is allocated;
        // readRemainingBytes on an empty reader returns an empty array.
        if (length < 0 || length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] out = new byte[length];
        buffer.get(out);
        return out;
    }

    public byte[] readRemainingBytes() {
        return readBytes(buffer.remaining());
    }

    public int remaining() {
        return buffer.remaining();
    }
}
