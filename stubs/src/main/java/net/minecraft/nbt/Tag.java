package net.minecraft.nbt;

/**
 * Stand-in for the game's Tag: one NBT value. Compounds and lists are mutable; the other values are
 * held as adventure-nbt's immutable tags. {@code toString()} gives the value as SNBT text. Not the
 * game's code.
 */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;

    /** The TAG_* number of this value's type. */
    byte getId();

    /** A deep copy. */
    Tag copy();
}
