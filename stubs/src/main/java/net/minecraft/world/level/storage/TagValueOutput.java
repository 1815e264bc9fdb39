/*
 * Fills one CompoundTag through NbtOps with registry context: store encodes each value with its
 * codec and sends encoding errors to the reporter, and child nests a new tag under the key,
 * written by an output that shares the same reporter and ops.
 */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/** Stand-in for the game's TagValueOutput: a ValueOutput that fills a CompoundTag. Not the game's code. */
public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag output) {
        this.reporter = reporter;
        this.ops = ops;
        this.output = output;
    }

    /** An output whose codecs may refer to the given registries. */
    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) {
        return new TagValueOutput(reporter, RegistryOps.create(NbtOps.INSTANCE, registries), new CompoundTag());
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> encoded = codec.encodeStart(ops, value);
        encoded.result().ifPresent(tag -> output.put(key, tag));
        encoded.error().ifPresent(error -> reporter.report(() -> "Could not write " + key + ": " + error.message()));
    }

    @Override
    public void putBoolean(String key, boolean value) {
        output.putBoolean(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        output.putIntArray(key, value);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(reporter, ops, child);
    }

    /** The tag written so far. */
    public CompoundTag buildResult() {
        return output;
    }
}
