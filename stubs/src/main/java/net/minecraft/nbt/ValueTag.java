/*
 * Wraps one immutable adventure-nbt tag: copy returns itself, equality follows the wrapped tag,
 * and number() is empty for a non-numeric one.
 */
package net.minecraft.nbt;

import java.util.Optional;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.EndBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Part of the stand-in for the game's NBT: a number, string, array or end value, kept as
 * adventure-nbt's immutable tag. Not the game's code.
 */
final class ValueTag implements Tag {
    static final ValueTag END = new ValueTag(EndBinaryTag.endBinaryTag());

    final BinaryTag value;

    ValueTag(BinaryTag value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return value.type().id();
    }

    @Override
    public Tag copy() {
        return this;
    }

    Optional<Number> number() {
        return value instanceof NumberBinaryTag number ? Optional.of(number.numberValue()) : Optional.empty();
    }

    Optional<String> string() {
        return value instanceof StringBinaryTag string ? Optional.of(string.value()) : Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return AdventureTags.snbt(value);
    }
}
