/*
 * Bakes the local player's figure once, when the options are added, keeps the result in a field,
 * and drawOver blits it on each frame. With no player when the options are added, the field stays
 * null and a translated notice is drawn in its place.
 */
package fr.fenvitec.livinghorizon.ui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import fr.fenvitec.livinghorizon.render.impostor.ImpostorAtlas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The impostor preview: bakes the local player's figure and shows the baked picture. */
public final class ImpostorScreen extends SideOptionsScreen {
	private @Nullable RenderTarget baked;

	public ImpostorScreen(@Nullable Screen parent) {
		super(parent, Minecraft.getInstance().options, Component.translatable("livinghorizon.impostor.title"));
	}

	@Override
	protected void addOptions() {
		if (minecraft.player != null) baked = ImpostorAtlas.bake(minecraft, minecraft.player);
	}

	@Override
	protected void drawOver(GuiGraphicsExtractor graphics) {
		if (baked == null) {
			graphics.centeredText(font, Component.translatable("livinghorizon.impostor.noPlayer"), columnWidth() / 2, 60, 0xFFFFFFFF);
		} else {
			// The 128-pixel square is centred on the column: it starts 64, half its width, left of
			// the column's midpoint.
			graphics.blit(baked, columnWidth() / 2 - 64, 40, 128, 128);
		}
	}
}
