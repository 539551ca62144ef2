package dev.archipelago.world;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** /archipelago set's override file in the world folder (archipelago_overrides.properties). */
public final class Overrides {
    /**
     * Static helpers only; the root folder is shared state set through setRoot.
     */
    private Overrides() {}

    public static final Map<String, Integer> ALLOWED = new LinkedHashMap<>();
    static {
        ALLOWED.put("landmarks", 100);
        ALLOWED.put("deep_ocean", 1);
        ALLOWED.put("far_new", 1);
        ALLOWED.put("modbiome_share", 100);
    }
    /**
     * For example, 5 mod biome types give MB_MAX 23.
     */
    public static final int MB_MAX = 4*ModBiomes.TYPES.length+3; // 4 per mod biome type + 3
    /** Max value of a settable key; any non-empty "mb:" key gets MB_MAX, other unknown keys give null. */
    public static Integer maxOf(String k){
        Integer m=ALLOWED.get(k);
        // A bare "mb:" with nothing after it is not settable.
        if(m==null&&k.startsWith("mb:")&&k.length()>"mb:".length())return MB_MAX;
        return m;
    }

    /**
     * Volatile so a root set on one thread is seen by generation threads; file() reads it once.
     */
    private static volatile Path root;

    public static void setRoot(Path worldFolder) { root = worldFolder; }

    private static Path file() {
        Path r = root;
        return r == null ? null : r.resolve("archipelago_overrides.properties");
    }

    /** Saved override values, clamped && with unknown keys dropped. */
    public static Map<String, Integer> load() {
        Map<String, Integer> out = new HashMap<>();
        Path f = file();
        // No world folder or no file yet loads as an empty map.
        if (f == null || !Files.isRegularFile(f)) return out;
        Properties p = new Properties();
        // An unreadable file also loads as empty; saveAll then leaves it as it is.
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { p.load(r); }
        catch (IOException e) { return out; }
        for (String k : p.stringPropertyNames()) {
            Integer max = maxOf(k);
            if (max == null) continue;
            // Clamped to [0, max], e.g. landmarks=150 loads as 100 and -3 as 0; non-integer values
            // are skipped.
            try { out.put(k, Math.max(0, Math.min(max, Integer.parseInt(p.getProperty(k).trim())))); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Merge one key into the override file. False = unknown key, no world folder set, or write failure. */
    public static boolean save(String key, int value) { return saveAll(Map.of(key, value)); }

    /** Merge several keys into the override file at once. */
    public static boolean saveAll(Map<String, Integer> values) {
        Path f = file();
        if (f == null) return false;
        // Reads the current file first so keys not in values keep their saved values. A file that
        // cannot be read is not overwritten, so the keys saved in it are not lost.
        if (Files.isRegularFile(f)) try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { new Properties().load(r); }
        catch (IOException e) { return false; }
        Map<String, Integer> all = load();
        for (Map.Entry<String, Integer> e : values.entrySet()) {
            Integer max = maxOf(e.getKey());
            // Stops at the first unknown key before anything is written, leaving the file
            // unchanged.
            if (max == null) return false;
            all.put(e.getKey(), Math.max(0, Math.min(max, e.getValue())));
        }
        Properties p = new Properties();
        for (Map.Entry<String, Integer> e : all.entrySet()) p.setProperty(e.getKey(), Integer.toString(e.getValue()));
        try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
            // Properties.store also writes a timestamp line, and key order follows the Properties
            // table, not insertion.
            p.store(w, "Archipelago World: settings changed with /archipelago set (apply to chunks not generated yet)");
        } catch (IOException e) { return false; }
        return true;
    }

    /** Override values over extra values; empty load() returns the extra map as is. */
    public static Map<String, Integer> merge(Map<String, Integer> extra) {
        Map<String, Integer> o = load();
        // Returns the caller's own map, not a copy.
        if (o.isEmpty()) return extra;
        Map<String, Integer> m = new HashMap<>(extra);
        // Saved overrides win over extra on shared keys.
        m.putAll(o);
        return m;
    }
}
