package net.fabricmc.loader.impl.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader's launcher: boots the real Mixin library with the mods' mixin configs, then runs the
 * mods' entrypoints inside the transforming class loader: "main", then on the client "client", then the Mod Menu
 * and Sodium stand-ins, which ask for their own entrypoints. Mixin boots once per JVM, so a run starts once; a
 * second start on the same side gives the same run back. Not Fabric's code.
 */
public final class Launch {
    /** The mod stand-ins a client starts when they are on the class path: class and static method. */
    private static final String[][] CLIENT_MODS = {
            {"com.terraformersmc.modmenu.ModMenu", "init"},
            {"net.caffeinemc.mods.sodium.client.config.ConfigManager", "registerConfigsLate"}};

    private static @Nullable Launched started;
    private static @Nullable Throwable failed;

    private Launch() {}

    public static synchronized Launched start(Side side) {
        if (started != null) {
            if (started.side() != side) throw new IllegalStateException("This JVM already runs a " + started.side());
            return started;
        }
        if (failed != null) throw new IllegalStateException("The start of this JVM's run failed before", failed);
        try {
            started = boot(side);
            return started;
        } catch (RuntimeException | Error e) {
            failed = e;
            throw e;
        }
    }

    private static Launched boot(Side side) {
        ClassLoader parent = Launch.class.getClassLoader();
        System.setProperty("mixin.service", MixinServiceStandin.class.getName());
        try {
            MixinProperties.install();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not give Mixin its property service", e);
        }
        MixinBootstrap.init();
        for (LoaderState.Mod mod : LoaderState.INSTANCE.mods()) {
            for (String config : mod.mixins()) Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment()
                .setSide(side == Side.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not move Mixin to its default phase", e);
        }
        MixinServiceStandin service = (MixinServiceStandin) MixinService.getService();
        TransformingLoader loader = new TransformingLoader(parent, service.createTransformer());
        service.useLoader(loader);
        LoaderState.INSTANCE.launched(loader);

        Launched run = new Launched(side, loader);
        runEntrypoints(loader, "main", "net.fabricmc.api.ModInitializer", "onInitialize");
        if (side == Side.CLIENT) {
            runEntrypoints(loader, "client", "net.fabricmc.api.ClientModInitializer", "onInitializeClient");
            for (String[] mod : CLIENT_MODS) {
                if (parent.getResource(mod[0].replace('.', '/') + ".class") != null) run.call(mod[0], mod[1]);
            }
        }
        return run;
    }

    /** Calls the method of each entrypoint under that key, typed by the interface as loaded inside. */
    private static void runEntrypoints(ClassLoader loader, String key, String interfaceName, String methodName) {
        Method method;
        try {
            method = Class.forName(interfaceName, true, loader).getMethod(methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No " + interfaceName + " inside the run", e);
        }
        for (Object entrypoint : FabricLoader.getInstance().getEntrypoints(key, method.getDeclaringClass())) {
            try {
                method.invoke(entrypoint);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("The \"" + key + "\" entrypoint "
                        + entrypoint.getClass().getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
