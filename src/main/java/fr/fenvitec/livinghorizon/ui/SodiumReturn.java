package fr.fenvitec.livinghorizon.ui;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** Recognises Sodium's video settings screen as a parent screen. */
public final class SodiumReturn {
	/**
	 * Compared as a string, so no Sodium class is loaded here.
	 */
	private static final String SODIUM_SCREEN = "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen";

	private SodiumReturn() {}

	/// Whether the given screen is Sodium's video settings screen, matched by class name.
	public static boolean below(@Nullable Screen parent) {
		// Matches the exact class only; a subclass has another name and is not recognised.
		return parent != null && parent.getClass().getName().equals(SODIUM_SCREEN);
	}
}
