/*
 * Converts to and from adventure-nbt tags around its gzip reader and writer; a Long.MAX_VALUE
 * quota picks the unlimited reader.
 */
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;

/**
 * Stand-in for the game's NbtIo: reads and writes gzip-compressed binary NBT files, through
 * adventure-nbt. Not the game's code.
 */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        BinaryTagIO.Reader reader = accounter.quota() == Long.MAX_VALUE
                ? BinaryTagIO.unlimitedReader() : BinaryTagIO.reader(accounter.quota());
        return AdventureTags.fromAdventure(reader.read(in, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        BinaryTagIO.writer().write(AdventureTags.toAdventure(tag), out, BinaryTagIO.Compression.GZIP);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        BinaryTagIO.writer().write(AdventureTags.toAdventure(tag), file, BinaryTagIO.Compression.GZIP);
    }
}
