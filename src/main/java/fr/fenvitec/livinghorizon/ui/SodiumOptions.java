package fr.fenvitec.livinghorizon.ui;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.QualityPreset;
import fr.fenvitec.livinghorizon.track.FarPlayerTracker;
import fr.fenvitec.livinghorizon.track.MobScan;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Living Horizon's option pages inside Sodium's settings, registered through the {@link ConfigEntryPoint} API:
 * General, Impostors, Players, Mobs and Birds.
 */
public final class SodiumOptions implements ConfigEntryPoint {
	/**
	 * Prefix of every translation key built here; a name like "impostorDistance" becomes
	 * "livinghorizon.options.impostorDistance", with ".tooltip", ".zero", ".max" or ".confirm"
	 * appended where used.
	 */
	private static final String KEY = "livinghorizon.options.";

	/** Remembered from the preset dropdown's binding setter, acted on at the end of Sodium's save. */
	private @Nullable Preset chosenPreset; // cleared by afterSave() so a pick is applied only once

	/**
	 * Held in one field so every option below registers the same handler instance, and all of them
	 * run afterSave.
	 */
	private final StorageEventHandler storage = this::afterSave;

	@Override
	public void registerConfigLate(ConfigBuilder builder) {
		// Default values for every option below.
		FarConfig defaults = new FarConfig();
		// The fresh FarConfig only supplies default values; every binding reads and writes
		// FarConfig.get(), so the defaults object is never changed.
		builder.registerOwnModOptions()
				.setColorTheme(builder.createColorTheme().setBaseThemeRGB(0xF28C28))
				.setNonTintedIcon(id("icon.png"))
				.addPage(general(builder, defaults))
				.addPage(impostors(builder, defaults))
				.addPage(players(builder, defaults))
				.addPage(mobs(builder, defaults))
				.addPage(birds(builder, defaults));
	}

	// ---- pages -------------------------------------------------------------------------------------------------

	private OptionPageBuilder general(ConfigBuilder b, FarConfig d) {
		// The preset dropdown's setter only records the pick. Its getter recomputes the tier from
		// the live config, so a config matching no tier shows Custom.
		return b.createOptionPage().setName(Component.translatable(KEY + "general"))
				// Options
				.addOptionGroup(b.createOptionGroup()
						.addOption(b.createEnumOption(id("preset"), Preset.class)
								.setName(Component.translatable(KEY + "preset.name"))
								.setTooltip(tooltip("preset"))
								.setElementNameProvider(p -> Component.translatable(KEY + "preset." + p.id()))
								.setDefaultValue(Preset.NORMAL)
								.setStorageHandler(storage) // apply the chosen preset's effects on save
								.setBinding(p -> chosenPreset = p, () -> Preset.of(FarConfig.get())))
						.addOption(bool(b, "easterEggs", d.easterEggs, v -> FarConfig.get().easterEggs = v, () -> FarConfig.get().easterEggs)))
				// Buttons
				.addOptionGroup(b.createOptionGroup()
						.addOption(opens(b, "debug", DebugScreen::new))
						.addOption(button(b, "discord", DiscordLink::open))
						.addOption(button(b, "restoreDefaults", parent -> confirm(parent, "restoreDefaults", () -> {
							FarConfig.reset(); // reset the config, then have Sodium re-read it
							reload();
						}))));
	}

	private OptionPageBuilder impostors(ConfigBuilder b, FarConfig d) {
		// Each impostor setting lists id("impostors") as its dependency, so it greys out while
		// that switch is off.
		return b.createOptionPage().setName(Component.translatable(KEY + "impostorsSection"))
				.addOptionGroup(b.createOptionGroup()
						.addOption(bool(b, "impostors", d.impostors, v -> FarConfig.get().impostors = v, () -> FarConfig.get().impostors))
						.addOption(bool(b, "impostorPlayers", d.impostorPlayers, v -> FarConfig.get().impostorPlayers = v, () -> FarConfig.get().impostorPlayers)
								.setEnabledProvider(on("impostors"), id("impostors")))
						.addOption(blocks(b, "impostorDistance", 32, 2000, d.impostorDistance, v -> FarConfig.get().impostorDistance = v, () -> FarConfig.get().impostorDistance)
								.setEnabledProvider(on("impostors"), id("impostors")))
						.addOption(integer(b, "impostorPixels", 0, 64, d.impostorPixels, v -> FarConfig.get().impostorPixels = v, () -> FarConfig.get().impostorPixels, unit("impostorPixels", "pixels", 0))
								.setEnabledProvider(on("impostors"), id("impostors")))
						.addOption(integer(b, "impostorMobMemory", 64, 4096, d.impostorMobMemory, v -> FarConfig.get().impostorMobMemory = v, () -> FarConfig.get().impostorMobMemory, unit("impostorMobMemory", "megabytes", 64))
								.setEnabledProvider(on("impostors"), id("impostors")))
						.addOption(integer(b, "impostorPlayerMemory", 32, 2048, d.impostorPlayerMemory, v -> FarConfig.get().impostorPlayerMemory = v, () -> FarConfig.get().impostorPlayerMemory, unit("impostorPlayerMemory", "megabytes", 32))
								.setEnabledProvider(on("impostors"), id("impostors"))))
				.addOptionGroup(b.createOptionGroup()
						.addOption(opens(b, "impostorPreview", ImpostorScreen::new)));
	}

	private OptionPageBuilder players(ConfigBuilder b, FarConfig d) {
		// offlineRoam needs both offlinePlayers and offlineLife on, so both ids are listed as its
		// dependencies. maxOfflinePlayers shows its zero text at 0 and its ".max" text at 1000,
		// the top of its range.
		return b.createOptionPage().setName(Component.translatable(KEY + "players"))
				.addOptionGroup(b.createOptionGroup()
						.addOption(bool(b, "enabled", d.enabled, v -> FarConfig.get().enabled = v, () -> FarConfig.get().enabled))
						.addOption(bool(b, "showVehicles", d.showVehicles, v -> FarConfig.get().showVehicles = v, () -> FarConfig.get().showVehicles))
						.addOption(blocks(b, "playerMaxDistance", 0, 4000, d.playerMaxDistance, v -> FarConfig.get().playerMaxDistance = v, () -> FarConfig.get().playerMaxDistance)))
				.addOptionGroup(b.createOptionGroup()
						.addOption(bool(b, "offlinePlayers", d.offlinePlayers, v -> FarConfig.get().offlinePlayers = v, () -> FarConfig.get().offlinePlayers))
						.addOption(integer(b, "maxOfflinePlayers", 0, 1000, d.maxOfflinePlayers, v -> FarConfig.get().maxOfflinePlayers = v, () -> FarConfig.get().maxOfflinePlayers, plain("maxOfflinePlayers", 0, true))
								.setEnabledProvider(on("offlinePlayers"), id("offlinePlayers")))
						.addOption(bool(b, "offlineLife", d.offlineLife, v -> FarConfig.get().offlineLife = v, () -> FarConfig.get().offlineLife)
								.setEnabledProvider(on("offlinePlayers"), id("offlinePlayers")))
						.addOption(blocks(b, "offlineRoam", 8, 128, d.offlineRoam, v -> FarConfig.get().offlineRoam = v, () -> FarConfig.get().offlineRoam)
								.setEnabledProvider(s -> s.readBooleanOption(id("offlinePlayers")) && s.readBooleanOption(id("offlineLife")),
										id("offlinePlayers"), id("offlineLife")))
						.addOption(bool(b, "offlineNames", d.offlineNames, v -> FarConfig.get().offlineNames = v, () -> FarConfig.get().offlineNames)
								.setEnabledProvider(on("offlinePlayers"), id("offlinePlayers")))
						.addOption(button(b, "forgetSleepers", parent -> confirm(parent, "forgetSleepers", () -> FarPlayerTracker.get().resting().forgetAll()))));
	}

	private OptionPageBuilder mobs(ConfigBuilder b, FarConfig d) {
		// maxDistantMobs shows its zero text at 0 and its ".max" text at 1000; the distance
		// sliders show their zero text at 0.
		return b.createOptionPage().setName(Component.translatable(KEY + "mobs"))
				.addOptionGroup(b.createOptionGroup()
						.addOption(bool(b, "distantMobs", d.distantMobs, v -> FarConfig.get().distantMobs = v, () -> FarConfig.get().distantMobs))
						.addOption(integer(b, "maxDistantMobs", 0, 1000, d.maxDistantMobs, v -> FarConfig.get().maxDistantMobs = v, () -> FarConfig.get().maxDistantMobs, plain("maxDistantMobs", 0, true)))
						.addOption(blocks(b, "mobMaxDistance", 0, 4000, d.mobMaxDistance, v -> FarConfig.get().mobMaxDistance = v, () -> FarConfig.get().mobMaxDistance))
						.addOption(bool(b, "rememberNamedMobs", d.rememberNamedMobs, v -> FarConfig.get().rememberNamedMobs = v, () -> FarConfig.get().rememberNamedMobs)))
				.addOptionGroup(b.createOptionGroup()
						.addOption(integer(b, "animationMinPixels", 0, 40, d.animationMinPixels, v -> FarConfig.get().animationMinPixels = v, () -> FarConfig.get().animationMinPixels, unit("animationMinPixels", "pixels", 0)))
						.addOption(blocks(b, "animationMaxDistance", 0, 4000, d.animationMaxDistance, v -> FarConfig.get().animationMaxDistance = v, () -> FarConfig.get().animationMaxDistance)))
				.addOptionGroup(b.createOptionGroup()
						.addOption(opens(b, "chooseMobs", MobTypesScreen::new))
						.addOption(button(b, "forgetMobs", parent -> confirm(parent, "forgetMobs", () -> FarPlayerTracker.get().mobs().forgetAll()))))
				.addOptionGroup(scan(b, d));
	}

	/** The scan radius slider and the button that starts a mob scan with it. */
	private OptionGroupBuilder scan(ConfigBuilder b, FarConfig d) {
		// Unlike integer(), only the getter is clamped into 4–1024, and the default goes in as it
		// is.
		return b.createOptionGroup()
				.addOption(b.createIntegerOption(id("scanRadius"))
						.setName(Component.translatable(KEY + "scanRadius"))
						.setTooltip(tooltip("scanRadius"))
						.setRange(4, 1024, 1)
						.setValueFormatter(v -> Component.translatable(KEY + "scanRadius.value", v))
						.setDefaultValue(d.scanRadius).setStorageHandler(storage)
						.setBinding(v -> FarConfig.get().scanRadius = v, () -> Math.clamp(FarConfig.get().scanRadius, 4, 1024)))
				.addOption(b.createExternalButtonOption(id("scanMobs"))
						.setName(Component.translatable(KEY + "scanMobs"))
						.setTooltip(Component.translatable(KEY + "scanMobs.tooltip"))
						// enabled only while a scan is possible, re-checked whenever the page is rebuilt
						.setEnabledProvider(s -> MobScan.available(Minecraft.getInstance()), ConfigState.UPDATE_ON_REBUILD)
						.setScreenConsumer(parent -> {
							Minecraft mc = Minecraft.getInstance();
							if (!MobScan.available(mc)) return; // check again when clicked
							FarConfig.save(); // persist the config before scanning
							// A null screen closes the settings screen before the scan starts.
							mc.gui.setScreen(null);
							MobScan.start(mc, FarConfig.get().scanRadius);
						}));
	}

	/** "Distant Birds" and its settings; everything but the switch and the bird-type button greys out while it is off. */
	private OptionPageBuilder birds(ConfigBuilder b, FarConfig d) {
		// One provider shared by every bird option except the switch itself and the bird-type
		// button.
		Function<ConfigState, Boolean> birds = on("skyBirds");
		return b.createOptionPage().setName(Component.translatable(KEY + "birds"))
				.addOptionGroup(b.createOptionGroup()
						.addOption(bool(b, "skyBirds", d.skyBirds, v -> FarConfig.get().skyBirds = v, () -> FarConfig.get().skyBirds))
						.addOption(integer(b, "birdDensity", 0, 500, d.birdDensity, v -> FarConfig.get().birdDensity = v,
								() -> FarConfig.get().birdDensity, unit("birdDensity", "percent", 0))
								.setEnabledProvider(birds, id("skyBirds")))
						.addOption(blocks(b, "birdMaxDistance", 100, 3000, d.birdMaxDistance, v -> FarConfig.get().birdMaxDistance = v,
								() -> FarConfig.get().birdMaxDistance)
								.setEnabledProvider(birds, id("skyBirds")))
						.addOption(blocks(b, "birdMinHeight", 0, 200, d.birdMinHeight, v -> FarConfig.get().birdMinHeight = v, () -> FarConfig.get().birdMinHeight)
								.setEnabledProvider(birds, id("skyBirds"))))
				.addOptionGroup(b.createOptionGroup()
						.addOption(integer(b, "birdSize", 1, 6, d.birdSize, v -> FarConfig.get().birdSize = v,
								() -> FarConfig.get().birdSize, unit("birdSize", "multiplier", 1))
								.setEnabledProvider(birds, id("skyBirds")))
						.addOption(b.createEnumOption(id("birdStyle"), BirdStyle.class)
								.setName(Component.translatable(KEY + "birdStyle"))
								.setTooltip(tooltip("birdStyle"))
								.setElementNameProvider(s -> Component.translatable(KEY + "birdStyle." + s.id))
								.setDefaultValue(BirdStyle.of(d.birdStyle)).setStorageHandler(storage)
								.setBinding(s -> FarConfig.get().birdStyle = s.id, () -> BirdStyle.of(FarConfig.get().birdStyle))
								.setEnabledProvider(birds, id("skyBirds")))
						.addOption(opens(b, "chooseBirds", BirdTypesScreen::new)));
	}

	// ---- save behaviour ------------------------------------------------------------------------------------------

	/** Sodium's storage handler, run on save: applies a chosen preset, then writes the config. */
	private void afterSave() {
		Preset p = chosenPreset;
		chosenPreset = null; // acted on once
		// CUSTOM carries no QualityPreset, so choosing it applies nothing and only saves the
		// config as edited.
		if (p != null && p.preset != null) {
			p.preset.apply(FarConfig.get()); // set the bindings' values...
			reload();                        // ...then make Sodium pull them (resetAllOptionsFromBindings)
		}
		// Runs on every save, with or without a preset pick.
		FarConfig.save();
	}

	/**
	 * Tells Sodium to re-read its options from the bindings, via its internal {@code ConfigManager}, reached
	 * by reflection; a failure is only logged.
	 */
	private static void reload() {
		// Any missing class, field or method leaves Sodium's shown values as they were. A null
		// CONFIG does the same.
		try {
			Class<?> config = Class.forName("net.caffeinemc.mods.sodium.client.config.ConfigManager");
			Object configManager = config.getField("CONFIG").get(null);
			if (configManager != null) configManager.getClass().getMethod("resetAllOptionsFromBindings").invoke(configManager);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Only logged at debug level. The config itself has already changed; only the values
			// Sodium displays lag behind.
			LivingHorizonClient.LOGGER.debug("Could not refresh Sodium's options", e);
		}
	}

	// ---- option shapes -------------------------------------------------------------------------------------------

	// A boolean option with the shared storage handler and the given binding.
	private OptionBuilder bool(ConfigBuilder b, String name, boolean fallback, Consumer<Boolean> set, Supplier<Boolean> get) {
		// The fallback becomes Sodium's default value for this option.
		return b.createBooleanOption(id(name))
				.setName(Component.translatable(KEY + name))
				.setTooltip(tooltip(name))
				.setDefaultValue(fallback).setStorageHandler(storage)
				.setBinding(set, get);
	}

	/**
	 * Example: impostorDistance has range 32–2000, so a stored 5000 reads as 2000 and a stored 10
	 * reads as 32. The slider moves in steps of 1.
	 */
	private OptionBuilder integer(ConfigBuilder b, String name, int min, int max, int fallback, IntConsumer set, IntSupplier get, ControlValueFormatter format) {
		// Both the default and the getter are clamped into the slider's range.
		return b.createIntegerOption(id(name))
				.setName(Component.translatable(KEY + name))
				.setTooltip(tooltip(name))
				.setRange(min, max, 1)
				.setValueFormatter(format)
				.setDefaultValue(Math.clamp(fallback, min, max)).setStorageHandler(storage)
				.setBinding(set::accept, () -> Math.clamp(get.getAsInt(), min, max));
	}

	private OptionBuilder blocks(ConfigBuilder b, String name, int min, int max, int fallback, IntConsumer set, IntSupplier get) {
		// min is passed on to unit(), so only ranges starting at 0 get zero text.
		// playerMaxDistance at 0 shows its ".zero" text; offlineRoam, with min 8, never does.
		return integer(b, name, min, max, fallback, set, get, unit(name, "blocks", min));
	}

	/** A value with a translated unit, or the option's own zero text when the range starts at 0. */
	private static ControlValueFormatter unit(String name, String unit, int min) {
		// Example: birdDensity 0 gives "livinghorizon.options.birdDensity.zero", and 150 gives
		// "livinghorizon.options.percent" with 150 as its argument.
		return v -> v == 0 && min == 0 ? Component.translatable(KEY + name + ".zero") : Component.translatable(KEY + unit, v);
	}

	/** A bare number, with the option's own zero text when the range starts at 0 and, if {@code maxIsUnlimited},
	 *  its own text from 1000 up. */
	private static ControlValueFormatter plain(String name, int min, boolean maxIsUnlimited) {
		// The 1000 threshold is fixed, not taken from the range. Example: 0 gives ".zero" text,
		// 1000 gives ".max" text, and 250 gives the literal "250".
		return v -> v == 0 && min == 0 ? Component.translatable(KEY + name + ".zero")
				: maxIsUnlimited && v >= 1000 ? Component.translatable(KEY + name + ".max")
				: Component.literal(String.valueOf(v));
	}

	/** A button whose consumer receives the current settings screen. */
	private static OptionBuilder button(ConfigBuilder b, String name, Consumer<Screen> open) {
		// Registers no binding and no storage handler, so pressing the button never goes through
		// afterSave.
		return b.createExternalButtonOption(id(name))
				.setName(Component.translatable(KEY + name))
				.setTooltip(tooltip(name))
				.setScreenConsumer(open);
	}

	/** A button that opens one of our screens, with the settings screen as its parent. */
	private static OptionBuilder opens(ConfigBuilder b, String name, Function<Screen, Screen> screen) {
		return button(b, name, parent -> {
			// The settings screen is handed to the new screen as its parent.
			Minecraft.getInstance().gui.setScreen(screen.apply(parent));
		});
	}

	/** Asks for confirmation, runs the action on yes, and returns to the parent screen. */
	private static void confirm(Screen parent, String name, Runnable action) {
		Minecraft mc = Minecraft.getInstance();
		// The callback receives both answers; the action runs only on yes.
		mc.gui.setScreen(new Confirm(yes -> {
			if (yes) action.run();
			mc.gui.setScreen(parent); // back to the page the button was on either way
		}, Component.translatable(KEY + name),
				Component.translatable(KEY + name + ".confirm")));
	}

	/** A {@link ConfirmScreen} that, for Esc (key 256), swallows the press and answers no when the key is released. */
	private static final class Confirm extends ConfirmScreen {
		/**
		 * Set only by a press of Esc (key 256) inside this screen. A release with no matching press here
		 * goes on to the base screen.
		 */
		private boolean closeOnRelease;

		Confirm(BooleanConsumer callback, Component title, Component message) {
			super(callback, title, message);
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			if (event.key() == 256) {
				closeOnRelease = true;
				// Returning true consumes the press, so the base screen does not act on it.
				return true;
			}
			return super.keyPressed(event);
		}

		@Override
		public boolean keyReleased(KeyEvent event) {
			if (closeOnRelease && event.key() == 256) {
				closeOnRelease = false;
				callback.accept(false); // the same answer as the No button
				return true;
			}
			return super.keyReleased(event);
		}
	}

	// ---- misc ----------------------------------------------------------------------------------------------------

	/** Greys an option out unless the named switch is on ("Bird Size" beneath "Distant Birds"). */
	private static Function<ConfigState, Boolean> on(String name) {
		// Callers also pass id(name) as the dependency of setEnabledProvider.
		return s -> s.readBooleanOption(id(name));
	}

	private static Component tooltip(String name) {
		return Component.translatable(KEY + name + ".tooltip");
	}

	private static Identifier id(String path) {
		// Identifier paths must be lowercase, so "impostorDistance" becomes
		// "livinghorizon:impostordistance". The translation keys keep their camel case.
		return Identifier.fromNamespaceAndPath("livinghorizon", path.toLowerCase(Locale.ROOT));
	}

	/** Selectable quality tiers plus the Custom leftover. */
	public enum Preset {
		LOW(QualityPreset.LOW),
		NORMAL(QualityPreset.NORMAL),
		HIGH(QualityPreset.HIGH),
		ULTRA(QualityPreset.ULTRA),
		/**
		 * Returned by of() when the config matches no tier.
		 */
		CUSTOM(null);

		final @Nullable QualityPreset preset;

		Preset(@Nullable QualityPreset preset) {
			this.preset = preset;
		}

		String id() {
			// Gives the dropdown keys, such as "livinghorizon.options.preset.custom".
			return preset == null ? "custom" : preset.id();
		}

		static Preset of(FarConfig config) {
			QualityPreset p = QualityPreset.of(config);
			// Compared by identity. If QualityPreset.of returns null, it matches CUSTOM's null
			// preset, so the result is CUSTOM either way.
			for (Preset o : values()) if (o.preset == p) return o;
			return CUSTOM;
		}
	}

	public enum BirdStyle {
		MODELS("3d"),
		SPRITES("2d");

		/**
		 * Both the string stored in FarConfig.birdStyle and the suffix of the style's translation
		 * key.
		 */
		final String id;

		BirdStyle(String id) {
			this.id = id;
		}

		static BirdStyle of(String id) {
			// Any value but "2d", including null or an unknown string, reads as MODELS.
			return "2d".equals(id) ? SPRITES : MODELS;
		}
	}
}
