package com.terraformersmc.modmenu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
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
        Map<String, String> owners = entrypointOwners();
        Map<String, ModMenuApi> found = new LinkedHashMap<>();
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            String mod = owners.get(api.getClass().getName());
            if (mod == null) throw new IllegalStateException("No fabric.mod.json lists " + api.getClass().getName());
            found.put(mod, api);
        }
        byMod = found;
    }

    /** The config screen of the mod with that id over {@code parent}, or null when the mod offers none. */
    public static synchronized @Nullable Screen configScreen(String modId, @Nullable Screen parent) {
        if (byMod == null) init();
        ModMenuApi api = byMod.get(modId);
        return api == null ? null : api.getModConfigScreenFactory().create(parent);
    }

    // Each "modmenu" entrypoint class named in a fabric.mod.json on the class path, with that file's mod id.
    private static Map<String, String> entrypointOwners() {
        Map<String, String> owners = new HashMap<>();
        try {
            for (URL url : Collections.list(ModMenu.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                    if (entrypoints == null || !entrypoints.has("modmenu")) continue;
                    for (JsonElement name : entrypoints.getAsJsonArray("modmenu")) {
                        owners.put(name.getAsString(), mod.get("id").getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the mods' fabric.mod.json", e);
        }
        return owners;
    }
}
