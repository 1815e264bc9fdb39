/*
 * Resolves the Distant Horizons API once, on the first call to linked(), and keeps the resolved
 * classes and field getters in static fields. Callers must get true from linked() before using
 * resultType, delayed, success, payload or message, because those fields stay null when the mod is
 * absent or linking fails. A shared status holder records the outcome and fallbacks, and an atomic
 * counter tallies fade hook calls for the status line.
 */
package fr.fenvitec.livinghorizon.compat;

import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.platform.Platform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The link to Distant Horizons. Its API classes are looked up by name and the {@code DhApiResult}
 * envelope is read through method handles, so the mod still loads when Distant Horizons is missing
 * or of another version.
 */
final class DhLink {

    static final String API = "com.seibel.distanthorizons.api.";

    private static final Links.Status STATUS = new Links.Status();
    private static final AtomicLong FADE_HOOK = new AtomicLong();

    private static boolean ready;
    private static boolean linked;

    private static Class<?> delayed;
    private static Class<?> result;
    private static MethodHandle success;
    private static MethodHandle payload;
    private static MethodHandle message;

    private DhLink() {
    }

    static synchronized boolean linked() {
        if (ready) {
            return linked;
        }
        // ready is set before the lookup, so a failed attempt is not retried and every later call
        // returns the cached linked value.
        ready = true;
        if (!Platform.isModLoaded("distanthorizons")) {
            STATUS.set("not installed");
            return false;
        }
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            delayed = Class.forName(API + "DhApi$Delayed");
            result = Class.forName(API + "objects.DhApiResult");
            // Each getter is adapted to take Object, so invokeExact in success, payload and
            // message accepts an untyped answer; without asType those exact calls would throw
            // WrongMethodTypeException.
            success = lookup.findGetter(result, "success", boolean.class).asType(MethodType.methodType(boolean.class, Object.class));
            payload = lookup.findGetter(result, "payload", Object.class).asType(MethodType.methodType(Object.class, Object.class));
            message = lookup.findGetter(result, "message", String.class).asType(MethodType.methodType(String.class, Object.class));
            linked = true;
            STATUS.set("linked");
        } catch (ReflectiveOperationException | LinkageError e) {
            // The exception text goes into the status so status() can show why linking failed.
            STATUS.set("off: " + e);
            LivingHorizonClient.LOGGER.warn("Distant Horizons found, but not the version this mod knows", e);
        }
        return linked;
    }

    static Class<?> resultType() {
        return result;
    }

    static MethodHandle delayed(String field, Class<?> type) throws ReflectiveOperationException {
        // The getter is widened to return Object, so callers can invokeExact it with no arguments
        // whatever the field's declared type.
        return MethodHandles.publicLookup().findStaticGetter(delayed, field, type).asType(MethodType.methodType(Object.class));
    }

    static boolean success(Object answer) throws Throwable {
        return (boolean) success.invokeExact(answer);
    }

    static Object payload(Object answer) throws Throwable {
        return payload.invokeExact(answer);
    }

    static String message(Object answer) throws Throwable {
        return (String) message.invokeExact(answer);
    }

    static void fallback(String what) {
        STATUS.fallback(what);
    }

    static void fadeHooked() {
        FADE_HOOK.incrementAndGet();
    }

    static String status() {
        // Runs the one-time link attempt so the status reflects it even if nothing else called
        // linked yet; the fade count is added only when linked.
        linked();
        if (!linked) {
            return STATUS.describe();
        }
        return STATUS.describe() + "; fade hook called " + FADE_HOOK.get() + " times";
    }
}
