package net.minecraft.network.codec;

/** Stand-in for the game's StreamCodec: writes a value into a buffer and reads it back. Not the game's code. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
