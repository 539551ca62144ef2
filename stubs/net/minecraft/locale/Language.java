// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The English texts: every {@code assets/<namespace>/lang/en_us.json} on the class path, read once.
 * Vanilla's ("minecraft") is read first, so a mod's file can override its keys.
 */
public final class Language {
    private static final String FILE = "lang/en_us.json";
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /**
     * Texts load once from the class path, with no resource packs and no language choice;
     * Minecraft's client builds its language from the resource manager for the selected language.
     */
    public static synchronized Language getInstance() {
        if (instance == null) instance = load(Language.class.getClassLoader());
        return instance;
    }

    /** Reads the language files again, for a host that put new ones on the class path. */
    public static synchronized void reload() {
        instance = null;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String v = entries.get(key);
        return v != null ? v : fallback;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    private static Language load(ClassLoader loader) {
        TreeSet<String> namespaces = new TreeSet<>(List.of("archipelago_world"));
        try {
            for (URL root : Collections.list(loader.getResources("assets/"))) namespaces.addAll(namespacesAt(root));
        } catch (IOException ignored) {
            // only the named namespaces are tried
        }
        List<String> order = new ArrayList<>();
        order.add("minecraft");
        // After vanilla, namespaces go in alphabetical order, so on a shared key the
        // alphabetically last namespace wins; Minecraft's client follows resource pack order
        // instead.
        for (String ns : namespaces) if (!ns.equals("minecraft")) order.add(ns);
        Map<String, String> entries = new HashMap<>();
        for (String ns : order) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/" + FILE);
                while (files.hasMoreElements()) read(files.nextElement(), entries);
            } catch (IOException ignored) {
                // an unreadable namespace adds nothing
            }
        }
        return new Language(entries);
    }

    /** Namespaces under one "assets/" folder of the class path that hold a lang/en_us.json. */
    private static List<String> namespacesAt(URL root) {
        List<String> out = new ArrayList<>();
        try {
            if (root.getProtocol().equals("file")) {
                Path dir = Paths.get(root.toURI());
                try (Stream<Path> subs = Files.list(dir)) {
                    subs.filter(p -> Files.isRegularFile(p.resolve(FILE)))
                            .forEach(p -> out.add(p.getFileName().toString()));
                }
            } else if (root.getProtocol().equals("jar")) {
                URLConnection c = root.openConnection();
                if (c instanceof JarURLConnection jc) {
                    JarFile jar = jc.getJarFile();
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String name = e.getName();
                        if (name.startsWith("assets/") && name.endsWith("/" + FILE)) {
                            String ns = name.substring("assets/".length(), name.length() - FILE.length() - 1);
                            if (!ns.contains("/")) out.add(ns);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException ignored) {
            // a root that cannot be listed adds nothing
        }
        return out;
    }

    private static void read(URL file, Map<String, String> into) {
        try (Reader r = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(r);
            if (!json.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                // Values are stored as written, and non-primitive ones are skipped. Minecraft
                // rewrites number formats such as %d to %s, and fails the file on a non-primitive
                // value.
                if (v.isJsonPrimitive()) into.put(e.getKey(), v.getAsString());
            }
        } catch (IOException | RuntimeException ignored) {
            // a broken file adds nothing
        }
    }
}
