package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Stand-in for the game's ValueOutput: where an object writes its saved data, by key. Not the game's code. */
public interface ValueOutput {
    /** Writes the value as the codec encodes it; a value it cannot encode is reported and left out. */
    <T> void store(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putIntArray(String key, int[] value);

    /** A nested output, written under the key. */
    ValueOutput child(String key);
}
