package fr.fenvitec.livinghorizon.compat;

import fr.fenvitec.livinghorizon.LivingHorizonClient;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Reads Iris's state by reflection: whether a shader pack is on, the shadow
 * pass, Distant Horizons' planes and the pack's render scale.
 */
final class IrisLink {
    private IrisLink() {}

    private static final Links.Status STATUS = new Links.Status();
    private static boolean linked;

    private static @Nullable Object api;
    private static @Nullable Method packInUse;
    private static @Nullable Method shadowPass;

    private static @Nullable Method dhNear;
    private static @Nullable Method dhFar;

    private static @Nullable Method currentPack;
    private static @Nullable Method packOptions;
    private static @Nullable Method optionValues;
    private static @Nullable Method optionSet;
    private static @Nullable Method booleanOption;
    private static @Nullable Method stringOption;
    private static @Nullable Method booleanOptions;
    private static @Nullable Method stringOptions;

    // The last pack whose render scale was read, and that scale.
    private static @Nullable Object scaledPack;
    private static float scale = 1f;

    /**
     * Synchronized and marked linked first, so the lookups run once, also when they fail.
     */
    private static synchronized void link() {
        if (linked) return;
        linked = true;

        Class<?> type = Links.optionalClass("net.irisshaders.iris.api.v0.IrisApi");
        if (type == null) {
            STATUS.set("not installed");
            return;
        }
        try {
            Object instance = type.getMethod("getInstance").invoke(null);
            // Required: without it Iris is treated as absent.
            packInUse = type.getMethod("isShaderPackInUse");
            api = instance;
            STATUS.set("linked");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            packInUse = null;
            STATUS.set("off: " + e);
            LivingHorizonClient.LOGGER.warn(
                    "Iris found, but not the version this mod knows: shader packs are read as off", e);
            return;
        }

        // Optional lookups below: each missing one only adds a fallback.
        shadowPass = Links.optionalMethod(type, "isRenderingShadowPass");
        if (shadowPass == null) {
            STATUS.fallback("no shadow pass flag");
        }

        Class<?> dhCompat = Links.optionalClass("net.irisshaders.iris.compat.dh.DHCompat");
        dhNear = Links.optionalMethod(dhCompat, "getNearPlane");
        dhFar = Links.optionalMethod(dhCompat, "getFarPlane");
        if (dhNear == null || dhFar == null) {
            // The planes are used only as a pair.
            dhFar = dhNear = null;
            STATUS.fallback("no Distant Horizons planes: its depth read as without a pack");
        }

        // The render scale is read from the current pack's options.
        Class<?> options = Links.optionalClass("net.irisshaders.iris.shaderpack.option.ShaderPackOptions");
        currentPack = Links.optionalMethod(Links.optionalClass("net.irisshaders.iris.Iris"), "getCurrentPack");
        packOptions = Links.optionalMethod(Links.optionalClass("net.irisshaders.iris.shaderpack.ShaderPack"),
                "getShaderPackOptions");
        optionValues = Links.optionalMethod(options, "getOptionValues");
        optionSet = Links.optionalMethod(
                Links.optionalClass("net.irisshaders.iris.shaderpack.option.values.OptionValues"), "getOptionSet");
        booleanOption = Links.optionalMethod(
                Links.optionalClass("net.irisshaders.iris.shaderpack.option.values.OptionValues"),
                "getBooleanValueOrDefault", String.class);
        stringOption = Links.optionalMethod(
                Links.optionalClass("net.irisshaders.iris.shaderpack.option.values.OptionValues"),
                "getStringValueOrDefault", String.class);
        Class<?> set = Links.optionalClass("net.irisshaders.iris.shaderpack.option.OptionSet");
        booleanOptions = Links.optionalMethod(set, "getBooleanOptions");
        stringOptions = Links.optionalMethod(set, "getStringOptions");
        if (currentPack == null || packOptions == null || optionValues == null || optionSet == null
                || booleanOption == null || stringOption == null || booleanOptions == null
                || stringOptions == null) {
            // packScale checks only currentPack, so clearing it alone turns off the whole read.
            currentPack = null;
            STATUS.fallback("no pack options: render scale read as 1");
        }
    }

    /** Whether Iris was found and linked. */
    static boolean installed() {
        link();
        return packInUse != null;
    }

    /** Whether a shader pack is in use; false when Iris cannot be asked. */
    static boolean shaderPackOn() {
        link();
        if (packInUse == null) return false;
        try {
            // A null answer fails to unbox and is read as false.
            return (boolean) packInUse.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** True during Iris' shadow pass. */
    static boolean shadowPass() {
        link();
        if (shadowPass == null) return false;
        try {
            return (boolean) shadowPass.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Distant Horizons' {@code {near, far}} planes as Iris reports them.
     * {@code null} without a pack, or when the planes are not positive and
     * increasing.
     */
    static float @Nullable [] dhPlanes() {
        if (!shaderPackOn() || dhNear == null || dhFar == null) return null;
        try {
            // These are static calls. A result that isn't a Float fails the cast and lands in the
            // catch below.
            float near = (float) dhNear.invoke(null);
            float far = (float) dhFar.invoke(null);
            // Example: near 0.05 and far 512 pass. Near 0, or a far at or below near, gives null.
            return near > 0f && far > near ? new float[] { near, far } : null;
        } catch (Throwable e) {
            // One warning, then stop asking.
            dhFar = dhNear = null;
            STATUS.fallback("Distant Horizons planes failed: its depth read as without a pack");
            LivingHorizonClient.LOGGER.warn(
                    "Iris did not answer as expected: Distant Horizons' depth is read as without a shader pack", e);
            return null;
        }
    }

    /**
     * The pack's TAAU render scale, or 1 when there is none to read. Cached
     * per pack.
     */
    static float packScale() {
        if (!shaderPackOn() || currentPack == null) return 1f;
        try {
            Object pack = ((Optional<?>) currentPack.invoke(null)).orElse(null);
            if (pack == null) return 1f;
            // Packs are compared by identity, so a reloaded pack object is read anew.
            if (pack == scaledPack) return scale;
            scaledPack = pack; // Cached before the walk, so a pack without the
            scale = 1f;        // options is not read again either.
            Object options = optionValues.invoke(packOptions.invoke(pack));
            Object values = optionSet.invoke(options);
            // Read only when the pack defines both options and TAAU is on.
            if (!((Map<?, ?>) booleanOptions.invoke(values)).containsKey("TAAU")
                    || !((Map<?, ?>) stringOptions.invoke(values)).containsKey("TAAU_RENDER_SCALE")) {
                return scale;
            }
            if (!(boolean) booleanOption.invoke(options, "TAAU")) return scale;
            // A value that doesn't parse throws into the catch. The pack stays cached with scale
            // 1, so later calls return 1 without reading it again.
            float read = Float.parseFloat((String) stringOption.invoke(options, "TAAU_RENDER_SCALE"));
            // Values outside 0.25..1 are ignored.
            if (read >= 0.25f && read <= 1f) {
                scale = read;
            }
            return scale;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 1f;
        }
    }

    /** The status line for this integration. */
    static String status() {
        link();
        return STATUS.describe();
    }
}
