package net.fabricmc.loader.impl.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for Fabric Loader's state: the mods found through their {@code fabric.mod.json} on the class path, the
 * run's folders, and the entrypoint instances made through the transforming class loader. Loaded by the parent
 * class loader only, so the launcher and the code inside share it. Not Fabric's code.
 */
public final class LoaderState implements FabricLoader {
    public static final LoaderState INSTANCE = new LoaderState();

    /** Mods that are always there, besides the ones that bring a {@code fabric.mod.json}. */
    private static final List<String> BUILT_IN = List.of("minecraft", "fabricloader", "java");
    /** Stand-ins of mods present in the run, known by one of their classes. */
    private static final Map<String, String> STAND_INS = Map.of(
            "sodium", "net/caffeinemc/mods/sodium/client/config/ConfigManager.class",
            "modmenu", "com/terraformersmc/modmenu/ModMenu.class");

    /** One mod's {@code fabric.mod.json}: its id, entrypoint classes by key, and mixin configs. */
    record Mod(String id, Map<String, List<String>> entrypoints, List<String> mixins) {}

    private @Nullable List<Mod> mods;
    private @Nullable Set<String> loaded;
    private @Nullable ClassLoader gameLoader;
    private final Map<String, Object> instances = new HashMap<>();

    private LoaderState() {}

    /** The game folder is named by the system property {@code fabric.gameDir}, read each time; else {@code run}. */
    @Override
    public Path getConfigDir() {
        Path config = Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath().normalize()
                .resolve("config");
        try {
            return Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the config folder " + config, e);
        }
    }

    @Override
    public synchronized boolean isModLoaded(String id) {
        if (loaded == null) {
            Set<String> ids = new HashSet<>(BUILT_IN);
            for (Mod mod : mods()) ids.add(mod.id());
            ClassLoader parent = LoaderState.class.getClassLoader();
            STAND_INS.forEach((standIn, file) -> {
                if (parent.getResource(file) != null) ids.add(standIn);
            });
            loaded = ids;
        }
        return loaded.contains(id);
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        if (gameLoader == null) throw new IllegalStateException("The game has not been launched");
        List<T> found = new ArrayList<>();
        for (Mod mod : mods()) {
            for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
                Object instance = instances.get(name);
                if (instance == null) {
                    instance = create(name, gameLoader);
                    instances.put(name, instance);
                }
                if (!type.isInstance(instance)) {
                    throw new IllegalStateException(name + " of mod " + mod.id() + " under \"" + key
                            + "\" is not a " + type.getName());
                }
                found.add(type.cast(instance));
            }
        }
        return found;
    }

    /** The id of the mod whose {@code fabric.mod.json} lists that class under that entrypoint key. */
    public synchronized String modOf(String key, String entrypointClass) {
        for (Mod mod : mods()) {
            if (mod.entrypoints().getOrDefault(key, List.of()).contains(entrypointClass)) return mod.id();
        }
        throw new IllegalStateException("No fabric.mod.json lists " + entrypointClass + " under \"" + key + "\"");
    }

    /** Set once by the launcher, before any entrypoint is asked for. */
    synchronized void launched(ClassLoader loader) {
        gameLoader = loader;
    }

    /** The mods' {@code fabric.mod.json} files on the class path, read once. */
    synchronized List<Mod> mods() {
        if (mods == null) {
            List<Mod> read = new ArrayList<>();
            try {
                for (URL url : Collections.list(LoaderState.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        read.add(parse(JsonParser.parseReader(in).getAsJsonObject()));
                    } catch (RuntimeException e) {
                        throw new IllegalStateException("Could not read " + url, e);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not list the mods on the class path", e);
            }
            mods = List.copyOf(read);
        }
        return mods;
    }

    private static Mod parse(JsonObject json) {
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement entry : key.getValue().getAsJsonArray()) classes.add(entry.getAsString());
                entrypoints.put(key.getKey(), List.copyOf(classes));
            }
        }
        List<String> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement entry : json.getAsJsonArray("mixins")) mixins.add(entry.getAsString());
        }
        return new Mod(json.get("id").getAsString(), entrypoints, List.copyOf(mixins));
    }

    private static Object create(String name, ClassLoader loader) {
        try {
            return Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not make the entrypoint " + name, e);
        }
    }
}
