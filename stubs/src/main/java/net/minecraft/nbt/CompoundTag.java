package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Stand-in for the game's CompoundTag: a mutable map of named tags, shown as SNBT by
 * {@code toString()} (through adventure-nbt). The numeric getters read any numeric tag. Not the
 * game's code.
 */
public final class CompoundTag implements Tag {
    /**
     * Insertion order is kept, so keySet() and the SNBT text follow the order of the puts; the
     * game keeps its tags in a HashMap, whose order callers cannot count on.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    /** Puts the tag under the key, giving back the one it replaced, if any. */
    public Tag put(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag for " + key);
        return tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        tags.put(key, new ValueTag(IntBinaryTag.intBinaryTag(value)));
    }

    public void putByte(String key, byte value) {
        tags.put(key, new ValueTag(ByteBinaryTag.byteBinaryTag(value)));
    }

    public void putString(String key, String value) {
        tags.put(key, new ValueTag(StringBinaryTag.stringBinaryTag(value)));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new ValueTag(IntArrayBinaryTag.intArrayBinaryTag(value)));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public int getIntOr(String key, int fallback) {
        return number(key).map(Number::intValue).orElse(fallback);
    }

    public byte getByteOr(String key, byte fallback) {
        return number(key).map(Number::byteValue).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof ValueTag value ? value.string().orElse(fallback) : fallback;
    }

    /** The list under the key, or a new empty list when there is none. */
    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag list ? list : new ListTag();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof ValueTag value ? value.number() : Optional.empty();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return AdventureTags.snbt(AdventureTags.toAdventure(this));
    }
}
