package fr.fenvitec.livinghorizon.ui;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A switch per kind of bird in the sky; the hidden kinds are kept in the settings. */
public final class BirdTypesScreen extends MobTypesScreen {
	/** The game's birds. */
	static final List<String> BIRDS = List.of("minecraft:parrot", "minecraft:chicken");

	public BirdTypesScreen(@Nullable Screen parent) {
		super(parent, Component.translatable("livinghorizon.birdTypes.title"), BIRDS, config -> config.hiddenBirds);
	}
}
