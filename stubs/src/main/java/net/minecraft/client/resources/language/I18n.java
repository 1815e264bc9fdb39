package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Stand-in for the game's I18n and its language: reads every {@code assets/<namespace>/lang/en_us.json}
 * on the class path once, and translates keys with it; a missing key gives the key itself. Not the
 * game's code.
 */
public final class I18n {
    private static final String FILE = "lang/en_us.json";

    private static Map<String, String> language;

    private I18n() {
    }

    /** The translation of {@code key} with {@code args} formatted in, or the key when it is unknown. */
    public static String get(String key, Object... args) {
        String pattern = language().getOrDefault(key, key);
        try {
            return String.format(Locale.ROOT, pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    /** Every key and its text, read from the class path on first use. */
    public static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> read = new HashMap<>();
            try {
                ClassLoader loader = I18n.class.getClassLoader();
                for (URL root : Collections.list(loader.getResources("assets"))) {
                    readRoot(root, read);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("reading the language files", e);
            }
            language = Collections.unmodifiableMap(read);
        }
        return language;
    }

    // An assets folder of a class-path directory, or of a jar.
    private static void readRoot(URL root, Map<String, String> into) throws IOException {
        URLConnection connection = root.openConnection();
        if (connection instanceof JarURLConnection jarConnection) {
            jarConnection.setUseCaches(false);
            try (JarFile jar = jarConnection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().matches("assets/[^/]+/" + FILE)) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            readFile(in, into);
                        }
                    }
                }
            }
            return;
        }
        Path assets;
        try {
            assets = Path.of(root.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return;
        }
        List<Path> files;
        try (Stream<Path> namespaces = Files.list(assets)) {
            files = namespaces.map(ns -> ns.resolve(FILE)).filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            try (InputStream in = Files.newInputStream(file)) {
                readFile(in, into);
            }
        }
    }

    private static void readFile(InputStream in, Map<String, String> into) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                into.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
