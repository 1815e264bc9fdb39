package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's RenderTarget (a framebuffer): a label, a size, and the list of what was
 * drawn into it, in order, so a run can tell which target a draw went to. Not the game's code.
 */
public class RenderTarget {
    public final String label;
    public int width;
    public int height;
    private final List<String> draws = new ArrayList<>();

    public RenderTarget(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /** Records one draw into this target. */
    public void draw(String what) {
        draws.add(what);
    }

    /** What was drawn since the last clear, oldest first. */
    public List<String> draws() {
        return List.copyOf(draws);
    }

    /** Empties the target. */
    public void clear() {
        draws.clear();
    }

    @Override
    public String toString() {
        return "RenderTarget[" + label + " " + width + "x" + height + "]";
    }
}
