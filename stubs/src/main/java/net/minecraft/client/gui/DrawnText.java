package net.minecraft.client.gui;

/**
 * Part of the stand-in GUI (not in the game): one text that a {@link GuiGraphicsExtractor} was asked
 * to draw, its left edge, top and colour. Not the game's code.
 */
public record DrawnText(String text, int x, int y, int color) {
}
