package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/**
 * Stand-in for Sodium's config entrypoint ("sodium:config_api_user"): a mod registers its option pages
 * here. Not Sodium's code.
 */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
