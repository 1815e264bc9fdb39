package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the game's ActiveProfiler: keeps the stack of open sections, and every section
 * name pushed so far, for a run or test to read. Popping with nothing open is an error. Not the
 * game's code.
 */
public final class ActiveProfiler implements ProfilerFiller {
    private final Deque<String> open = new ArrayDeque<>();
    private final List<String> pushed = new ArrayList<>();

    @Override
    public void push(String name) {
        open.push(name);
        pushed.add(name);
    }

    @Override
    public void pop() {
        if (open.isEmpty()) throw new IllegalStateException("Profiler pop with no section open");
        open.pop();
    }

    /** The open sections, outermost first. */
    public List<String> openSections() {
        return new ArrayList<>(open.reversed());
    }

    /** Every section name pushed so far, in order. */
    public List<String> pushedSections() {
        return new ArrayList<>(pushed);
    }
}
