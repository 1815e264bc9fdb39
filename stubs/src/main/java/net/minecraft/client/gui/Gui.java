package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for the game's Gui: the overlay and the open screen, in a window of a fixed scaled size.
 * Not the game's code.
 */
public class Gui {
    public final Hud hud = new Hud();
    private final int width;
    private final int height;
    private @Nullable Screen screen;

    public Gui(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The open screen, or null in game. */
    public @Nullable Screen screen() {
        return screen;
    }

    /** Opens {@code next} (null closes): the open screen is removed, the new one is fitted to the window. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) {
            old.removed();
        }
        if (next != null) {
            next.init(width, height);
        }
    }
}
