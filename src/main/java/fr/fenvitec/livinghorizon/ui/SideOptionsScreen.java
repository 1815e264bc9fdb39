/*
 * Base for options sub-screens drawn in a column at the left edge, at most 360 pixels wide, with
 * the mod's version label above it. After the layout is arranged for the full width, every widget
 * except the list is moved left so that it sits in the column. Escape, when
 * SodiumReturn.below(lastScreen) holds, is consumed on press and closes the screen on release;
 * closeOnRelease carries that state between the two events.
 */
package fr.fenvitec.livinghorizon.ui;

import fr.fenvitec.livinghorizon.ModVersion;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class SideOptionsScreen extends OptionsSubScreen {
	private static final int PANEL_WIDTH = 360;

	private boolean closeOnRelease;

	protected SideOptionsScreen(@Nullable Screen parent, Options options, Component title) {
		super(parent, options, title);
	}

	protected final void header(Component title) {
		if (list == null) return;
		list.addHeader(title);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Key 256 is GLFW Escape; pressing it here only sets the flag, and the close happens in
		// keyReleased.
		if (event.key() == 256 && shouldCloseOnEsc() && SodiumReturn.below(lastScreen)) {
			closeOnRelease = true;
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		// The flag is cleared before closing, so a later unrelated release does nothing.
		if (closeOnRelease && event.key() == 256) {
			closeOnRelease = false;
			onClose();
			return true;
		}
		return super.keyReleased(event);
	}

	/**
	 * For example, a 300-wide screen gives a 300-wide column, and an 854-wide screen gives 360.
	 */
	public int columnWidth() {
		return Math.min(PANEL_WIDTH, width);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The inherited background is drawn only when no level is loaded.
		if (minecraft.level == null) {
			super.extractBackground(graphics, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		drawVersion(graphics);
	}

	private void drawVersion(GuiGraphicsExtractor graphics) {
		// The label is centred on the column at y 23 in opaque light grey (ARGB).
		graphics.centeredText(font, ModVersion.label(), columnWidth() / 2, 23, 0xFFAAAAAA);
		drawOver(graphics);
	}

	/** After the list and arranged widgets are drawn; subclasses may draw on top. */
	protected void drawOver(GuiGraphicsExtractor graphics) {
	}

	@Override
	protected void repositionElements() {
		layout.arrangeElements();

		int panel = columnWidth();
		if (list != null) {
			list.updateSize(panel, layout);
		}

		// For example, width 854 and panel 360 give a shift of 247, so a widget centred at 427
		// moves to 180, the column's centre.
		int shift = (width - panel) / 2;
		for (GuiEventListener child : children()) {
			// The list is skipped because updateSize has already fitted it to the panel.
			if (child instanceof AbstractWidget widget && widget != list) {
				widget.setX(widget.getX() - shift);
			}
		}
	}
}
