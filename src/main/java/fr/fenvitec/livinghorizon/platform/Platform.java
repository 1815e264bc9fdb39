package fr.fenvitec.livinghorizon.platform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** What the mod asks of its loader. */
public final class Platform {
	private Platform() {}

	/** The folder of the settings files. */
	public static Path configDir() {
		return FabricLoader.getInstance().getConfigDir();
	}

	public static boolean isModLoaded(String id) {
		return FabricLoader.getInstance().isModLoaded(id);
	}
}
