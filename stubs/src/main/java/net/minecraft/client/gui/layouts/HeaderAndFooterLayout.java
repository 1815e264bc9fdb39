package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's HeaderAndFooterLayout: a 33-pixel header and footer band across the
 * screen, each a centred row of widgets, and the contents between them. Not the game's code.
 */
public class HeaderAndFooterLayout {
    private static final int BAND = 33;
    private static final int SPACING = 8;

    private final Screen screen;
    private final List<AbstractWidget> header = new ArrayList<>();
    private final List<AbstractWidget> contents = new ArrayList<>();
    private final List<AbstractWidget> footer = new ArrayList<>();

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    public <T extends AbstractWidget> T addToHeader(T widget) {
        header.add(widget);
        return widget;
    }

    /** Puts the title, as a text, in the header. */
    public StringWidget addTitleHeader(Component title, Font font) {
        return addToHeader(new StringWidget(title, font));
    }

    public <T extends AbstractWidget> T addToContents(T widget) {
        contents.add(widget);
        return widget;
    }

    public <T extends AbstractWidget> T addToFooter(T widget) {
        footer.add(widget);
        return widget;
    }

    public int getHeaderHeight() {
        return BAND;
    }

    public int getFooterHeight() {
        return BAND;
    }

    /** The height left between header and footer. */
    public int getContentHeight() {
        return screen.height - BAND - BAND;
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        header.forEach(visitor);
        contents.forEach(visitor);
        footer.forEach(visitor);
    }

    /** Places the widgets for the screen's current size. */
    public void arrangeElements() {
        row(header, 0);
        int top = BAND;
        for (AbstractWidget widget : contents) {
            widget.setX((screen.width - widget.getWidth()) / 2);
            widget.setY(top);
            top += widget.getHeight();
        }
        row(footer, screen.height - BAND);
    }

    // Side by side, centred across the screen and in the band's height.
    private void row(List<AbstractWidget> widgets, int bandTop) {
        int total = widgets.stream().mapToInt(AbstractWidget::getWidth).sum()
                + SPACING * Math.max(0, widgets.size() - 1);
        int x = (screen.width - total) / 2;
        for (AbstractWidget widget : widgets) {
            widget.setX(x);
            widget.setY(bandTop + (BAND - widget.getHeight()) / 2);
            x += widget.getWidth() + SPACING;
        }
    }
}
