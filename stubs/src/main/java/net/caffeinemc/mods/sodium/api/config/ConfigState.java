package net.caffeinemc.mods.sodium.api.config;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Sodium's view of the options' current values, as handed to enabled providers. Not
 * Sodium's code.
 */
public interface ConfigState {
    /** Given as a dependency, asks for the enabled provider to be evaluated again whenever the page is rebuilt. */
    Identifier UPDATE_ON_REBUILD = Identifier.fromNamespaceAndPath("sodium", "update_on_rebuild");

    /** The current value of a boolean option, pending (not yet applied) changes included. */
    boolean readBooleanOption(Identifier id);
}
