package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's Screen: a title, a size, and widgets built by {@link #init()} the first
 * time the screen opens (repositioned when it opens again). It draws its background and widgets into
 * a {@link GuiGraphicsExtractor}, passes clicks to its widgets, and closes on Esc (key 256). Not the
 * game's code.
 */
public abstract class Screen implements GuiEventListener {
    /** The key code of Esc. */
    private static final int ESCAPE = 256;

    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            throw new IllegalStateException("no client: create a Minecraft before a screen");
        }
        this.font = minecraft.font;
    }

    /** Fits the screen to the window: builds its widgets the first time, repositions them after. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        if (initialized) {
            repositionElements();
        } else {
            init();
            initialized = true;
        }
    }

    /** Adds the screen's widgets. */
    protected void init() {
    }

    /** Removes the widgets and builds them again. */
    protected void rebuildWidgets() {
        children.clear();
        init();
    }

    /** Places the widgets for a new size; by default by building them again. */
    protected void repositionElements() {
        rebuildWidgets();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** The widgets, in the order added. */
    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.mouseClicked(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    /** A key went down; Esc closes the screen when it allows it. True when the key was used. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    /** A key went up. True when the key was used. */
    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Leaves the screen, by default back to the game. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when another screen replaces this one. */
    public void removed() {
    }

    /** Draws the background, then the widgets. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Darkens the whole screen. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }
}
