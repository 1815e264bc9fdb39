package net.fabricmc.loader.impl.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Part of the stand-in for Fabric Loader: loads the game, the mods and Fabric API itself (child first), passing
 * each class's bytes through Mixin's transformer; everything else (the JDK, libraries, Mixin, this loader and
 * {@code net.fabricmc.loader}, JUnit) comes from the parent, shared with the launcher. One class loads at a time,
 * as Mixin's transformer expects. Not Fabric's code.
 */
final class TransformingLoader extends ClassLoader {
    /** Packages whose classes go through the transformer. */
    private static final List<String> TRANSFORMED = List.of(
            "net.minecraft.", "com.mojang.", "fr.fenvitec.", "net.fabricmc.fabric.", "net.fabricmc.api.",
            "net.caffeinemc.", "com.terraformersmc.");

    private final IMixinTransformer transformer;

    TransformingLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("livinghorizon-game", parent);
        this.transformer = transformer;
    }

    static boolean transformed(String name) {
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformed(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) type = findClass(name);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (!transformed(name)) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
