package fr.fenvitec.livinghorizon.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Reflective lookups for the optional mods this mod integrates with, and their
 * status lines.
 */
public final class Links {
    private Links() {}

    public record Report(String mod, String status) {}

    /** The status line of every integrated mod, in a fixed order. */
    public static List<Report> report() {
        // Asking for a status may run that integration's lookups first, as IrisLink.status does.
        // The returned list is immutable.
        return List.of(
                new Report("Voxy", VoxyLink.status()),
                new Report("Distant Horizons", DhLink.status()),
                new Report("Iris", IrisLink.status()));
    }

    /** The class of that name, or {@code null} when it is missing or cannot be linked. */
    static @Nullable Class<?> optionalClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The public method, or {@code null} when the owner or the method is missing. */
    static @Nullable Method optionalMethod(@Nullable Class<?> owner, String name, Class<?>... parameters) {
        if (owner == null) return null;
        try {
            // getMethod sees only public methods, inherited ones included.
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** The first of several names that exists as a no-argument method. */
    static @Nullable Method firstMethod(Class<?> owner, String... names) {
        // Names are tried in the given order, and the first one found wins.
        for (String name : names) {
            Method method = optionalMethod(owner, name);
            if (method != null) return method;
        }
        return null;
    }

    static @Nullable Field optionalField(@Nullable Class<?> owner, String name) {
        if (owner == null) return null;
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** The {@link MethodHandles.Lookup} counterpart: a virtual handle, or {@code null} when missing. */
    static @Nullable MethodHandle optional(MethodHandles.Lookup lookup, Class<?> owner, String name, MethodType type)
            throws IllegalAccessException {
        try {
            // Only a missing method gives null. An access failure is thrown to the caller.
            return lookup.findVirtual(owner, name, type);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** An integration's state and the fallbacks it runs on, for its status line. */
    static final class Status {
        private String state = "not looked at yet";
        /**
         * A repeated fallback is listed once, in the order it was first recorded.
         */
        private final Set<String> fallbacks = new LinkedHashSet<>();

        synchronized void set(String line) {
            state = line;
        }

        /** Records a fallback, listed after the state in the status line. */
        synchronized void fallback(String what) {
            fallbacks.add(what);
        }

        synchronized String describe() {
            // Example: "linked, fallbacks: no shadow pass flag; no pack options: render scale read
            // as 1".
            return fallbacks.isEmpty() ? state : state + ", fallbacks: " + String.join("; ", fallbacks);
        }
    }
}
