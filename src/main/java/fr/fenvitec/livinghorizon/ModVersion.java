package fr.fenvitec.livinghorizon;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;

/** The version this running mod was built as, read from its resources. */
public final class ModVersion {
    private static String version;

    private ModVersion() {
    }

    /**
     * Synchronized so the resource is read only once, even when the first calls come from several
     * threads.
     */
    public static synchronized String get() {
        if (version == null) {
            String read = "";
            try (InputStream in = ModVersion.class.getResourceAsStream("/assets/livinghorizon/version.txt")) {
                if (in != null) {
                    read = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            } catch (IOException e) {
                // An unreadable file falls back to the unknown version below.
            }
            // An empty file or an unexpanded placeholder reads as unknown.
            version = read.isEmpty() || read.startsWith("$") ? "?" : read;
        }
        return version;
    }

    /** The version, as a {@code vX.Y.Z} label. */
    public static Component label() {
        // For example "1.2.0" gives "v1.2.0", and an unknown version gives "v?".
        return Component.literal("v" + get());
    }
}
