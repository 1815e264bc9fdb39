package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.standin.LoaderState;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for Mod Menu: takes the mods' "modmenu" entrypoints, knows each by its mod's id, and makes a mod's
 * config screen over a parent screen, as Mod Menu's Configure button does. Not Mod Menu's code.
 */
public final class ModMenu {
    private static @Nullable Map<String, ModMenuApi> byMod;

    private ModMenu() {}

    /** Takes the "modmenu" entrypoints from the loader; the mod of each is the one whose fabric.mod.json lists it. */
    public static synchronized void init() {
        Map<String, ModMenuApi> found = new LinkedHashMap<>();
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            found.put(LoaderState.INSTANCE.modOf("modmenu", api.getClass().getName()), api);
        }
        byMod = found;
    }

    /** The config screen of the mod with that id over {@code parent}, or null when the mod offers none. */
    public static synchronized @Nullable Screen configScreen(String modId, @Nullable Screen parent) {
        if (byMod == null) init();
        ModMenuApi api = byMod.get(modId);
        return api == null ? null : api.getModConfigScreenFactory().create(parent);
    }
}
