package fr.fenvitec.livinghorizon.compat;

import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.platform.Platform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Tells Entity Culling that an entity is being drawn, so it is not left hidden as "out of camera".
 * <p>
 * Entity Culling is reached through reflection, so it stays optional: when it is absent nothing
 * happens, and a version this mod does not know is logged.
 */
public final class EntityCulling {

    private EntityCulling() {}

    private static @Nullable Class<?> cullable;
    private static @Nullable MethodHandle setOutOfCamera;
    private static boolean looked;

    /** The entity is being drawn: say so, if Entity Culling is there to be told. */
    public static void drawn(final Entity entity) {
        if (!looked) find();
        // Locals are used because a failed call can null the handle while this method is running.
        final MethodHandle handle = setOutOfCamera;
        final Class<?> type = cullable;
        // The handle is bound to Cullable, so entities that don't implement it are skipped.
        if (handle == null || type == null || !type.isInstance(entity)) return;

        try {
            handle.invoke(entity, false);
        } catch (final Throwable error) {
            // An interface this mod does not know: the handle is dropped and never called again.
            LivingHorizonClient.LOGGER.warn("Entity Culling found, but not the version this mod knows", error);
            setOutOfCamera = null;
        }
    }

    /** Looked for once, on the first drawn entity. */
    private static void find() {
        // The flag is set first so that a failed lookup is never tried again.
        looked = true;
        // When the mod is absent, no class lookup is attempted.
        if (!Platform.isModLoaded("entityculling")) return;

        try {
            cullable = Class.forName("dev.tr7zw.entityculling.access.Cullable");
            setOutOfCamera = MethodHandles.publicLookup().findVirtual(cullable, "setOutOfCamera",
                    MethodType.methodType(void.class, boolean.class));
        } catch (ReflectiveOperationException | LinkageError error) {
            LivingHorizonClient.LOGGER.warn("Entity Culling found, but not the version this mod knows", error);
        }
    }

}
