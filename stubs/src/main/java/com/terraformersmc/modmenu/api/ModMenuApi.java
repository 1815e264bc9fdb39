package com.terraformersmc.modmenu.api;

/** Stand-in for Mod Menu's entrypoint ("modmenu"): a mod hands Mod Menu its config screen factory. Not Mod Menu's code. */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
