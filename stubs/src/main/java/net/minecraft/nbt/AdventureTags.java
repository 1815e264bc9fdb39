package net.minecraft.nbt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

/**
 * Part of the stand-in for the game's NBT: turns the stand-in's mutable tags into adventure-nbt's
 * immutable ones and back, and reads and writes SNBT through adventure-nbt. Not the game's code.
 */
final class AdventureTags {
    private static final TagStringIO TEXT = TagStringIO.builder()
            .acceptHeterogeneousLists(true)
            .emitHeterogeneousLists(true)
            .build();

    private AdventureTags() {}

    static BinaryTag toAdventure(Tag tag) {
        if (tag instanceof CompoundTag compound) return toAdventure(compound);
        if (tag instanceof ListTag list) {
            List<BinaryTag> items = new ArrayList<>(list.size());
            boolean mixed = false;
            for (Tag item : list) {
                BinaryTag converted = toAdventure(item);
                mixed |= !items.isEmpty() && items.get(0).type() != converted.type();
                items.add(converted);
            }
            if (items.isEmpty()) return ListBinaryTag.empty();
            return mixed ? ListBinaryTag.heterogeneousListBinaryTag().add(items).build() : ListBinaryTag.from(items);
        }
        return ((ValueTag) tag).value;
    }

    static CompoundBinaryTag toAdventure(CompoundTag tag) {
        Map<String, BinaryTag> map = new LinkedHashMap<>();
        for (String key : tag.keySet()) map.put(key, toAdventure(tag.get(key)));
        return CompoundBinaryTag.from(map);
    }

    static Tag fromAdventure(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) return fromAdventure(compound);
        if (tag instanceof ListBinaryTag list) {
            ListTag copy = new ListTag();
            for (BinaryTag item : list.unwrapHeterogeneity()) copy.add(fromAdventure(item));
            return copy;
        }
        return new ValueTag(tag);
    }

    static CompoundTag fromAdventure(CompoundBinaryTag tag) {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, ? extends BinaryTag> entry : tag) copy.put(entry.getKey(), fromAdventure(entry.getValue()));
        return copy;
    }

    static String snbt(BinaryTag tag) {
        try {
            return TEXT.asString(tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads one compound, with nothing but blanks after it. */
    static CompoundTag parseCompound(String text) throws IOException {
        try {
            return fromAdventure(TEXT.asCompound(text));
        } catch (RuntimeException e) {
            // adventure-nbt throws unchecked exceptions on some cut-short texts.
            throw new IOException("Could not read the NBT text: " + e.getMessage(), e);
        }
    }
}
