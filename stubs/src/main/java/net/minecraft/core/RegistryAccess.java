package net.minecraft.core;

/**
 * Stand-in for the game's RegistryAccess: the registries that encoding may refer to. The stand-in's
 * codecs need none, so it carries nothing. Not the game's code.
 */
public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public String toString() {
            return "RegistryAccess.EMPTY";
        }
    };
}
