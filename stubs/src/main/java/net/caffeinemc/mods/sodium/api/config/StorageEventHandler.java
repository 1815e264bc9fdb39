package net.caffeinemc.mods.sodium.api.config;

/** Stand-in for Sodium's storage handler: runs once per apply, after the changed values were written. Not Sodium's code. */
@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
