package net.minecraft.util.profiling;

/** Stand-in for the game's ProfilerFiller: where sections of work are opened and closed. Not the game's code. */
public interface ProfilerFiller {
    void push(String name);

    void pop();
}
