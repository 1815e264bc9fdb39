/*
 * Draws lines of text 10 pixels apart, starting 40 pixels down. It draws one line per integration
 * from Links.report, then one line counting the online players, resting players and mobs the
 * client keeps, then the profile lines coloured by their severity. addOptions adds nothing, so the
 * screen has no widgets of its own.
 */
package fr.fenvitec.livinghorizon.ui;

import fr.fenvitec.livinghorizon.compat.Links;
import fr.fenvitec.livinghorizon.debug.ProfileLines;
import fr.fenvitec.livinghorizon.track.FarPlayerTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The integrations' status, what the client keeps, and the timings of the mod's sections. */
public final class DebugScreen extends SideOptionsScreen {
	/** The colours of the profile lines, by severity. */
	private static final int[] SEVERITY = { 0xFFFFFFFF, 0xFFFFFF55, 0xFFFF5555 };

	public DebugScreen(@Nullable Screen parent) {
		super(parent, Minecraft.getInstance().options, Component.translatable("livinghorizon.debug.title"));
	}

	@Override
	protected void addOptions() {
	}

	@Override
	protected void drawOver(GuiGraphicsExtractor graphics) {
		int y = 40;
		for (Links.Report report : Links.report()) {
			graphics.text(font, report.mod() + ": " + report.status(), 10, y, 0xFFFFFFFF);
			y += 10;
		}
		FarPlayerTracker tracker = FarPlayerTracker.get();
		graphics.text(font, Component.translatable("livinghorizon.debug.kept", tracker.players().size(),
				tracker.resting().spots().size(), tracker.mobs().size()), 10, y, 0xFFFFFFFF);
		y += 10;
		for (ProfileLines.Line line : ProfileLines.lines()) {
			// A line's severity is used as an index into SEVERITY, so it must be 0, 1 or 2.
			graphics.text(font, line.content(), 10, y, SEVERITY[line.severity()]);
			y += 10;
		}
	}
}
