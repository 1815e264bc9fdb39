package net.minecraft.network;

import java.util.Arrays;

/**
 * Stand-in for the game's FriendlyByteBuf: a growable byte buffer with a read and a write position, holding what a
 * payload codec writes until it is read back. Not the game's code.
 */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writeAt;
    private int readAt;

    /** Bytes written and not read yet. */
    public int readableBytes() {
        return writeAt - readAt;
    }

    /** Writes the length as a variable-length int, then the bytes. */
    public FriendlyByteBuf writeByteArray(byte[] array) {
        writeVarInt(array.length);
        ensure(array.length);
        System.arraycopy(array, 0, bytes, writeAt, array.length);
        writeAt += array.length;
        return this;
    }

    /** Reads what {@link #writeByteArray} wrote; a length beyond the readable bytes is refused. */
    public byte[] readByteArray() {
        int length = readVarInt();
        if (length < 0 || length > readableBytes()) {
            throw new IllegalStateException("Byte array of " + length + " bytes, only " + readableBytes() + " left");
        }
        byte[] array = Arrays.copyOfRange(bytes, readAt, readAt + length);
        readAt += length;
        return array;
    }

    private void writeVarInt(int value) {
        ensure(5);
        while ((value & ~0x7F) != 0) {
            bytes[writeAt++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        bytes[writeAt++] = (byte) value;
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (readAt >= writeAt) throw new IndexOutOfBoundsException("The buffer ends inside a number");
            byte b = bytes[readAt++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("Number longer than 5 bytes");
    }

    private void ensure(int more) {
        if (writeAt + more > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writeAt + more));
    }
}
