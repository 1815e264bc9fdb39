package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for the game's OptionsList: rows of option widgets (a header text, one wide widget, or two
 * narrow ones side by side), 25 pixels a row, centred in the list; it draws them and passes clicks on
 * to them. It does not scroll. Not the game's code.
 */
public class OptionsList extends AbstractWidget {
    private static final int ROW_HEIGHT = 25;
    private static final int BIG_WIDTH = 310;
    private static final int SMALL_WIDTH = 150;

    private final Minecraft minecraft;
    private final List<List<AbstractWidget>> rows = new ArrayList<>();

    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        super(0, 0, width, 0, Component.literal(""));
        this.minecraft = minecraft;
    }

    /** A row with a title. */
    public void addHeader(Component title) {
        addRow(List.of(new StringWidget(title, minecraft.font)));
    }

    /** A row with one wide widget. */
    public void addBig(AbstractWidget widget) {
        widget.width = BIG_WIDTH;
        addRow(List.of(widget));
    }

    /** A row with one or two narrow widgets. */
    public void addSmall(AbstractWidget left, @Nullable AbstractWidget right) {
        left.width = SMALL_WIDTH;
        if (right == null) {
            addRow(List.of(left));
        } else {
            right.width = SMALL_WIDTH;
            addRow(List.of(left, right));
        }
    }

    private void addRow(List<AbstractWidget> row) {
        rows.add(row);
        arrangeRows();
    }

    /** The widgets of every row, top to bottom and left to right. */
    public List<AbstractWidget> children() {
        return rows.stream().flatMap(List::stream).toList();
    }

    /** Fits the list to {@code width}, between the layout's header and footer. */
    public void updateSize(int width, HeaderAndFooterLayout layout) {
        this.width = width;
        this.height = layout.getContentHeight();
        setY(layout.getHeaderHeight());
        arrangeRows();
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        arrangeRows();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        arrangeRows();
    }

    private void arrangeRows() {
        int center = getX() + width / 2;
        int top = getY() + 4;
        for (List<AbstractWidget> row : rows) {
            AbstractWidget first = row.getFirst();
            if (first instanceof StringWidget) {
                first.setX(center - first.getWidth() / 2);
                first.setY(top + (ROW_HEIGHT - first.getHeight()) / 2);
            } else {
                int x = center - BIG_WIDTH / 2;
                for (AbstractWidget widget : row) {
                    widget.setX(x);
                    widget.setY(top);
                    x += SMALL_WIDTH + 10;
                }
            }
            top += ROW_HEIGHT;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY) {
        for (AbstractWidget widget : children()) {
            if (widget.mouseClicked(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children()) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
