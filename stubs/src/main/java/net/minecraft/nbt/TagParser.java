package net.minecraft.nbt;

import java.io.IOException;

/**
 * Stand-in for the game's TagParser: reads SNBT text through adventure-nbt. The game throws
 * brigadier's CommandSyntaxException, which is not served here; this throws an IOException. Not
 * the game's code.
 */
public final class TagParser {
    private TagParser() {}

    /** Reads one compound; text left after it is an error. */
    public static CompoundTag parseCompoundFully(String text) throws IOException {
        return AdventureTags.parseCompound(text);
    }
}
