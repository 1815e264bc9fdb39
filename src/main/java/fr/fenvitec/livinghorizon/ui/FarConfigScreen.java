/*
 * Fills a list with setting widgets, section by section. Each widget reads its start value from
 * FarConfig.get and writes every change straight back into that object; nothing reaches the file
 * until onClose calls FarConfig.save. Three helpers make the widgets: an on/off cycle button, a
 * cycle over a fixed set of strings, and an integer slider. The slider ranges are set here and not
 * in FarConfig, so a stored value outside its range is shown clamped, and the object only changes
 * once that slider is moved.
 */
package fr.fenvitec.livinghorizon.ui;

import fr.fenvitec.livinghorizon.FarConfig;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The settings of Sodium's pages, for Mod Menu: saved when the screen closes. */
public final class FarConfigScreen extends SideOptionsScreen {
	/** The translation keys are those of Sodium's pages. */
	private static final String KEY = "livinghorizon.options.";

	public FarConfigScreen(@Nullable Screen parent) {
		super(parent, Minecraft.getInstance().options, Component.translatable("livinghorizon.config.title"));
	}

	@Override
	protected void addOptions() {
		header(Component.translatable(KEY + "general"));
		toggle("easterEggs", c -> c.easterEggs, (c, v) -> c.easterEggs = v);

		header(Component.translatable(KEY + "impostorsSection"));
		toggle("impostors", c -> c.impostors, (c, v) -> c.impostors = v);
		toggle("impostorPlayers", c -> c.impostorPlayers, (c, v) -> c.impostorPlayers = v);
		// Every value a QualityPreset sets lies within the slider ranges given here, so a preset's
		// values show unclamped.
		slider("impostorDistance", 32, 2000, c -> c.impostorDistance, (c, v) -> c.impostorDistance = v);
		slider("impostorPixels", 0, 64, c -> c.impostorPixels, (c, v) -> c.impostorPixels = v);
		slider("impostorMobMemory", 64, 4096, c -> c.impostorMobMemory, (c, v) -> c.impostorMobMemory = v);
		slider("impostorPlayerMemory", 32, 2048, c -> c.impostorPlayerMemory, (c, v) -> c.impostorPlayerMemory = v);

		header(Component.translatable(KEY + "players"));
		toggle("enabled", c -> c.enabled, (c, v) -> c.enabled = v);
		toggle("showVehicles", c -> c.showVehicles, (c, v) -> c.showVehicles = v);
		slider("playerMaxDistance", 0, 4000, c -> c.playerMaxDistance, (c, v) -> c.playerMaxDistance = v);
		toggle("offlinePlayers", c -> c.offlinePlayers, (c, v) -> c.offlinePlayers = v);
		slider("maxOfflinePlayers", 0, 1000, c -> c.maxOfflinePlayers, (c, v) -> c.maxOfflinePlayers = v);
		toggle("offlineLife", c -> c.offlineLife, (c, v) -> c.offlineLife = v);
		slider("offlineRoam", 8, 128, c -> c.offlineRoam, (c, v) -> c.offlineRoam = v);
		toggle("offlineNames", c -> c.offlineNames, (c, v) -> c.offlineNames = v);

		header(Component.translatable(KEY + "mobs"));
		toggle("distantMobs", c -> c.distantMobs, (c, v) -> c.distantMobs = v);
		slider("maxDistantMobs", 0, 1000, c -> c.maxDistantMobs, (c, v) -> c.maxDistantMobs = v);
		slider("mobMaxDistance", 0, 4000, c -> c.mobMaxDistance, (c, v) -> c.mobMaxDistance = v);
		toggle("rememberNamedMobs", c -> c.rememberNamedMobs, (c, v) -> c.rememberNamedMobs = v);
		slider("animationMinPixels", 0, 40, c -> c.animationMinPixels, (c, v) -> c.animationMinPixels = v);
		slider("animationMaxDistance", 0, 4000, c -> c.animationMaxDistance, (c, v) -> c.animationMaxDistance = v);
		// At 16 blocks to a chunk, the range of 4 to 1024 chunks spans 64 to 16384 blocks.
		slider("scanRadius", 4, 1024, c -> c.scanRadius, (c, v) -> c.scanRadius = v);

		header(Component.translatable(KEY + "birds"));
		toggle("skyBirds", c -> c.skyBirds, (c, v) -> c.skyBirds = v);
		slider("birdDensity", 0, 500, c -> c.birdDensity, (c, v) -> c.birdDensity = v);
		slider("birdMaxDistance", 100, 3000, c -> c.birdMaxDistance, (c, v) -> c.birdMaxDistance = v);
		slider("birdMinHeight", 0, 200, c -> c.birdMinHeight, (c, v) -> c.birdMinHeight = v);
		slider("birdSize", 1, 6, c -> c.birdSize, (c, v) -> c.birdSize = v);
		// A stored style other than "2d" is shown as "3d", so an unknown string still gives the
		// cycle a valid start value; the stored string is only overwritten when the button is
		// pressed.
		choice("birdStyle", c -> "2d".equals(c.birdStyle) ? "2d" : "3d", (c, v) -> c.birdStyle = v, "3d", "2d");
	}

	@Override
	public void onClose() {
		// Saving here writes the edits the widgets made in memory before the parent screen comes
		// back.
		FarConfig.save();
		super.onClose();
	}

	/** An on/off setting. */
	private void toggle(String name, Function<FarConfig, Boolean> get, BiConsumer<FarConfig, Boolean> set) {
		// The start value and each change both go through FarConfig.get, so if reset replaces the
		// settings object in between, the change still lands in the object in force.
		list.addBig(CycleButton.onOffBuilder(get.apply(FarConfig.get()))
				.create(Component.translatable(KEY + name), (button, value) -> set.accept(FarConfig.get(), value)));
	}

	/** A setting with a few values, each shown by its own translation key. */
	private void choice(String name, Function<FarConfig, String> get, BiConsumer<FarConfig, String> set, String... values) {
		// Each value is labelled by the key KEY + name + "." + value, for example
		// livinghorizon.options.birdStyle.2d.
		list.addBig(CycleButton.<String>builder(v -> Component.translatable(KEY + name + "." + v))
				.withValues(values).withInitialValue(get.apply(FarConfig.get()))
				.create(Component.translatable(KEY + name), (button, value) -> set.accept(FarConfig.get(), value)));
	}

	/** A number setting within a range, as a slider. */
	private void slider(String name, int min, int max, ToIntFunction<FarConfig> get, ObjIntConsumer<FarConfig> set) {
		// The start value is clamped because the slider's position is a fraction of its range: a
		// stored 5000 with range 0 to 4000 starts at the far right and shows 4000, yet 5000 stays
		// stored until the slider moves.
		list.addBig(new Slider(Component.translatable(KEY + name), min, max,
				Math.clamp(get.applyAsInt(FarConfig.get()), min, max), v -> set.accept(FarConfig.get(), v)));
	}

	/** A slider from min to max in steps of 1. */
	private static final class Slider extends AbstractSliderButton {
		private final Component name;
		private final int min, max;
		private final IntConsumer set;

		Slider(Component name, int min, int max, int initial, IntConsumer set) {
			// The position is the fraction of the range, which needs max greater than min; for
			// example 256 in 32 to 2000 gives (256 - 32) / 1968, about 0.114.
			super(0, 0, 310, 20, name, (initial - min) / (double) (max - min));
			this.name = name;
			this.min = min;
			this.max = max;
			this.set = set;
			// Called once the fields are set, so the label shows the name and number from the
			// start, before any drag.
			updateMessage();
		}

		private int current() {
			// Rounds the fraction back to a whole number; with range 1 to 6, a value of 0.5 gives
			// 1 + round(2.5) = 4.
			return min + (int) Math.round(value * (max - min));
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.literal(name.getString() + ": " + current()));
		}

		@Override
		protected void applyValue() {
			// Only the rounded whole number reaches the setting, so it moves in steps of 1.
			set.accept(current());
		}
	}
}
