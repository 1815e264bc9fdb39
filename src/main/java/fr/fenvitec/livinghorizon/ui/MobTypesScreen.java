/*
 * Builds one on/off button per mob kind, each starting from whether that kind is absent from a
 * list held in the client settings, and edits that list in place as the buttons are pressed. The
 * list is reached through a function on the settings, so a subclass can aim the same screen at
 * another list and another set of kinds. Nothing reaches the settings file until the screen
 * closes, when the settings are saved.
 */
package fr.fenvitec.livinghorizon.ui;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.track.MobKinds;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A switch per kind of mob shown; the hidden kinds are kept in the settings, saved on close. */
public class MobTypesScreen extends SideOptionsScreen {
	private final List<String> kinds;
	private final Function<FarConfig, List<String>> hidden;

	public MobTypesScreen(@Nullable Screen parent) {
		this(parent, Component.translatable("livinghorizon.mobTypes.title"), MobKinds.TYPES, config -> config.hiddenMobs);
	}

	protected MobTypesScreen(@Nullable Screen parent, Component title, List<String> kinds,
			Function<FarConfig, List<String>> hidden) {
		super(parent, Minecraft.getInstance().options, title);
		this.kinds = kinds;
		this.hidden = hidden;
	}

	@Override
	protected void addOptions() {
		for (String kind : kinds) {
			// The game's name of the entity, e.g. entity.minecraft.cow.
			list.addBig(CycleButton.onOffBuilder(!hidden.apply(FarConfig.get()).contains(kind))
					.create(Component.translatable("entity." + kind.replace(':', '.')), (button, shown) -> {
						// The list is fetched again from FarConfig.get on each press, so a press
						// edits the settings in force at that moment; the contains check keeps a
						// kind from being added twice.
						List<String> off = hidden.apply(FarConfig.get());
						if (shown) off.remove(kind);
						else if (!off.contains(kind)) off.add(kind);
					}));
		}
	}

	@Override
	public void onClose() {
		// The settings are saved before the screen is left, so the switches changed here are
		// written to the file.
		FarConfig.save();
		super.onClose();
	}
}
