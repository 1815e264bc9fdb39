package net.minecraft.nbt;

/** Stand-in for the game's NbtAccounter: the most bytes a read may take. Not the game's code. */
public final class NbtAccounter {
    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    long quota() {
        return quota;
    }
}
