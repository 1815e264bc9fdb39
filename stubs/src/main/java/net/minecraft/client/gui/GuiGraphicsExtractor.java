package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's GuiGraphicsExtractor: instead of drawing, it records the texts (as shown,
 * with position and colour), the filled rectangles and the framebuffers drawn, for a run to read back.
 * Not the game's code.
 */
public class GuiGraphicsExtractor {
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<RenderTarget> blits = new ArrayList<>();
    private int fills;

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(new DrawnText(text, x, y, color));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    /** Draws the text with its middle at {@code centerX}. */
    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        String shown = text.getString();
        text(font, shown, centerX - font.width(shown) / 2, y, color);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fills++;
    }

    /** Draws the picture held by {@code target} into the given rectangle. */
    public void blit(RenderTarget target, int x, int y, int width, int height) {
        blits.add(target);
    }

    /** The texts drawn so far, in order. */
    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    /** How many rectangles were filled. */
    public int fills() {
        return fills;
    }

    /** The framebuffers drawn, in order. */
    public List<RenderTarget> blits() {
        return List.copyOf(blits);
    }
}
