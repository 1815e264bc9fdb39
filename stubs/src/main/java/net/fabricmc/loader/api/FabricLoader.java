package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.standin.LoaderState;

/** Stand-in for Fabric Loader's FabricLoader: what a mod asks of its loader. Not Fabric's code. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return LoaderState.INSTANCE;
    }

    /** The run's config folder, {@code <game folder>/config}, created when missing. */
    Path getConfigDir();

    boolean isModLoaded(String id);

    /** One instance of each class listed under that key in the mods' {@code fabric.mod.json}. */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
