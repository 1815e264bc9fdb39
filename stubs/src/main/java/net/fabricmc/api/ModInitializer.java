package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint, run on both sides. Not Fabric's code. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
