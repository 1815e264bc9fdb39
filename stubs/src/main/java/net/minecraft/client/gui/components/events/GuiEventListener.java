package net.minecraft.client.gui.components.events;

/** Stand-in for the game's GuiEventListener: something on a screen that can take a click. Not the game's code. */
public interface GuiEventListener {
    /** A left click at that point of the screen; true when it was taken. */
    default boolean mouseClicked(double mouseX, double mouseY) {
        return false;
    }
}
