/*
 * Mutable list of tags over an ArrayList; the indexed getters give empty or the fallback for an
 * index out of range or an element of another kind, reading numbers through ValueTag.
 */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Stand-in for the game's ListTag: a mutable list of tags, shown as SNBT by {@code toString()}.
 * The numeric getters read any numeric tag. Not the game's code.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public ListTag() {}

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag in a list");
        return tags.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag in a list");
        tags.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return tags.remove(index);
    }

    public Optional<CompoundTag> getCompound(int index) {
        return at(index) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public double getDoubleOr(int index, double fallback) {
        return number(index).map(Number::doubleValue).orElse(fallback);
    }

    public float getFloatOr(int index, float fallback) {
        return number(index).map(Number::floatValue).orElse(fallback);
    }

    private Tag at(int index) {
        return index >= 0 && index < tags.size() ? tags.get(index) : null;
    }

    private Optional<Number> number(int index) {
        return at(index) instanceof ValueTag value ? value.number() : Optional.empty();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : tags) copy.tags.add(tag.copy());
        return copy;
    }

    @Override
    public String toString() {
        return AdventureTags.snbt(AdventureTags.toAdventure(this));
    }
}
