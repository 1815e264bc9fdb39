package fr.fenvitec.livinghorizon.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Fog handling for distant mobs: caps the game's environmental fog at the
 * range Voxy's fog covers, and swaps a separate fog buffer in around an armed
 * draw.
 */
public final class FarFog {
    private FarFog() {}

    public static final int OFFSET = 256;

    // A render-distance fog starting at or past this distance means the game
    // draws no render-distance fog.
    private static final float NO_RENDER_DISTANCE_FOG = 1.0e8f;

    /**
     * The environmental fog to write instead of the game's, when Voxy's fog
     * covers less than the game's fog does.
     *
     * @return <code>{end, reached}</code>: the capped fog end and the fraction
     *         of the original fog reached there, or <code>null</code> to keep
     *         the game's fog
     */
    public static float @Nullable [] capped(float environmentalStart, float environmentalEnd,
            float renderDistanceStart) {
        if (!FarConfig.get().optVoxyFog) return null;
        // Tests pin a limit: only the band's own width is checked.
        if (!Float.isNaN(limitForTests)) {
            // Bands one block wide or narrower are left alone, as in the real path below.
            return environmentalEnd - environmentalStart > 1.0f
                    ? limited(environmentalStart, environmentalEnd, limitForTests)
                    : null;
        }
        // Only a fog without render-distance fog and with a real band is capped.
        if (renderDistanceStart < NO_RENDER_DISTANCE_FOG || environmentalEnd < 10.0f
                || environmentalEnd - environmentalStart <= 1.0f) return null;
        // Nothing to cap without a distant renderer, or while a shader pack is on.
        if (!FarConfig.get().anyDistant() || IrisLink.shaderPackOn()) return null;
        return limited(environmentalStart, environmentalEnd, voxyLimit());
    }

    /**
     * The band cut at {@code limit}: the new end and the fog fraction already
     * reached there. {@code null} when the limit is not inside the band.
     */
    static float @Nullable [] limited(float start, float end, float limit) {
        // A NaN limit, which voxyLimit returns when there is nothing to limit, also fails this
        // test, so the game's fog is kept.
        if (!(limit < end)) return null;
        // Example: start 100, end 300 and limit 200 give end 200 and reached 0.5. A limit before
        // the start clamps reached to 0.
        float reached = Math.max(0.0f, (limit - start) / (end - start));
        // The new end stays at least one block past the start, so a limit of 50 on that band gives
        // end 101.
        return new float[] { Math.max(limit, start + 1.0f), reached };
    }

    private static float limitForTests = Float.NaN;

    /** Pins the limit ({@code NaN} to read the real one). Test-only. */
    public static void limitForTests(float blocks) {
        limitForTests = blocks;
    }

    // Voxy's config is read by reflection: a Voxy without these members, or no
    // Voxy at all, leaves the game's fog uncapped.
    private static boolean linked, broken;
    private static @Nullable Field config, environmentalFog, hasFog;
    private static @Nullable Method renderingEnabled;
    private static @Nullable Method fogMode;
    // Set when Voxy has a renderVanillaFog field.
    private static boolean early;

    private static float voxyLimit() {
        if (!linked) link();
        if (broken || config == null) return Float.NaN;
        try {
            Object settings = config.get(null);
            if (settings == null) return Float.NaN;
            // With Voxy's rendering off there is nothing to limit.
            if (renderingEnabled != null && !(boolean) renderingEnabled.invoke(settings))
                return Float.NaN;
            // The fog mode's hasFog when Voxy has one, else its environmental fog toggle.
            boolean voxyFog = fogMode != null && hasFog != null
                    ? hasFog.getBoolean(fogMode.invoke(settings))
                    : environmentalFog != null && environmentalFog.getBoolean(settings);
            if (!voxyFog) return Float.NaN;
            // Render distance is in chunks of 16 blocks. Example: 12 chunks is 192 blocks, so the
            // limit is 288 when renderVanillaFog exists, else max(192, 320) × √3 ≈ 554.
            float view = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0f;
            if (early) return view * 1.5f;
            return Math.max(view, 320.0f) * (float) Math.sqrt(3.0);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Once set, every later call returns NaN without reading Voxy again, so this warning
            // is logged once.
            broken = true;
            LivingHorizonClient.LOGGER.warn(
                    "Voxy's fog settings could not be read: distant mobs keep the game's fog", e);
            return Float.NaN;
        }
    }

    private static void link() {
        // Set before any lookup, so an absent or failing Voxy is looked up only once.
        linked = true;
        if (!Platform.isModLoaded("voxy")) return;
        try {
            Class<?> type = Class.forName("me.cortex.voxy.client.config.VoxyConfig");
            config = type.getField("CONFIG");
            try {
                renderingEnabled = type.getMethod("isRenderingEnabled");
            } catch (NoSuchMethodException absent) {
                renderingEnabled = null;
            }
            // Without a fog mode, the environmental fog toggle is read instead.
            try {
                fogMode = type.getMethod("getFogMode");
                hasFog = Class.forName("me.cortex.voxy.client.core.NormalRenderPipeline$FogMode")
                        .getField("hasFog");
            } catch (NoSuchMethodException | ClassNotFoundException | NoSuchFieldException absent) {
                fogMode = null;
                hasFog = null;
                // If this field is missing too, the exception reaches the outer catch and marks
                // the link broken.
                environmentalFog = type.getField("useEnvironmentalFog");
            }
            try {
                type.getField("renderVanillaFog");
                early = true;
            } catch (NoSuchFieldException absent) {
                early = false;
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            broken = true;
            LivingHorizonClient.LOGGER.warn(
                    "Voxy found, but not its fog settings: distant mobs keep the game's fog", e);
        }
    }

    // State of the fog swap around an armed draw.
    private static boolean armed;
    private static @Nullable Object owner;
    private static @Nullable GpuBufferSlice world, far, saved;

    /**
     * Records the game's fog buffer for this frame and the far fog buffer to
     * swap in, if there is one.
     */
    public static void written(GpuBufferSlice localFog, @Nullable GpuBufferSlice farFog) {
        world = localFog;
        far = farFog;
    }

    /** Arms the swap for the next {@link #begin} call. */
    public static void arm() {
        armed = true;
    }

    /**
     * Swaps the far fog in if the swap is armed, and makes {@code by} its owner.
     *
     * @return the far fog now bound, or {@code null} when nothing was swapped
     */
    public static @Nullable GpuBufferSlice begin(@Nullable Object by) {
        if (!armed) return null;
        // One arm covers a single begin. A later begin without a new arm swaps nothing.
        armed = false;
        owner = by;
        return swap();
    }

    /**
     * Swaps the far fog in again for the translucent pass, only for the owner
     * set by {@link #begin}.
     *
     * @return the far fog now bound, or {@code null}
     */
    public static @Nullable GpuBufferSlice beginTranslucent(Object by) {
        // The owner is compared by identity. After endTranslucent clears it, no caller matches.
        return by == owner ? swap() : null;
    }

    // Swaps only when there is a far fog, no swap is up, and the bound fog is
    // the game's own.
    private static @Nullable GpuBufferSlice swap() {
        // A second swap while one is up would overwrite saved with the far fog and lose the game's
        // fog.
        if (far == null || saved != null) return null;
        GpuBufferSlice current = RenderSystem.getShaderFog();
        // Only the buffer recorded by written for this frame is replaced. A fog bound by someone
        // else stays.
        if (current == null || !current.equals(world)) return null;
        saved = current;
        RenderSystem.setShaderFog(far);
        return far;
    }

    /** True while the far fog is swapped in. */
    public static boolean active() {
        return saved != null;
    }

    /** Restores the game's fog, if it was swapped out. */
    public static @Nullable GpuBufferSlice end() {
        if (saved == null) return null;
        GpuBufferSlice back = saved;
        // Cleared before rebinding, so a second end call returns null and binds nothing.
        saved = null;
        RenderSystem.setShaderFog(back);
        return back;
    }

    /** Restores the game's fog after the translucent pass and clears the owner. */
    public static @Nullable GpuBufferSlice endTranslucent() {
        // The owner is cleared even when no swap was up.
        owner = null;
        return end();
    }
}
