package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Stand-in for the game's ChunkPos: the coordinates of a 16 by 16 column of blocks. Not the game's code. */
public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Both coordinates in one long: x in the low 32 bits, z in the high ones. */
    public long pack() {
        return pack(x, z);
    }

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }
}
