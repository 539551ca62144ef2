/*
 * Turns a config map of "mb:"-prefixed biome ids, each valued type * 4 + where bits, into per-type
 * id lists for the main island and for the other islands, plus one list of every accepted id. The
 * lists are filled once in the constructor and then read by the pick methods, which map a caller's
 * hash onto a list index with floorMod. Static helpers sort vanilla ids into slot types and guess
 * a type from the words in a mod id. terralithPreset builds the config entries of each Terralith
 * preset mode from the ids that are available, and detectMode compares a config's current entries
 * and share against each preset.
 */
package dev.archipelago.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mod biomes sorted into slots: each "mb:" entry of the extra map carries a
 * slot type and where bits (1 main island, 2 other islands).
 */
public final class ModBiomes {
    /** Key prefix of mod-biome entries in the extra map. */
    public static final String PREFIX = "mb:";

    /** Slot types, indexed by type code. */
    public static final String[] TYPES = {
            "forest", "plains", "taiga", "snowy", "desert", "savanna", "jungle", "swamp", "badlands", "mountain",
            "ocean", "river", "beach",
            "island", "cave" };
    /**
     * These values are the positions of "ocean", "river", "beach", "island" and "cave" in TYPES;
     * land types 0 to 9 appear as plain literals elsewhere in this class.
     */
    public static final int T_OCEAN = 10, T_RIVER = 11, T_BEACH = 12;
    public static final int T_ISLAND = 13, T_CAVE = 14;

    /**
     * One list per TYPES index; main gets ids whose where value has bit 1 set, other gets those
     * with bit 2, so where 3 puts an id in both.
     */
    private final List<String>[] main;
    private final List<String>[] other;
    private final int share;
    /**
     * Each accepted id appears once, in key order, because every map key is visited once.
     */
    private final List<String> all = new ArrayList<>();

    private ModBiomes(Map<String, Integer> extra, int share) {
        this.share = share;
        main = new List[TYPES.length];
        other = new List[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            main[i] = new ArrayList<>();
            other[i] = new ArrayList<>();
        }
        /* Iterating in key order keeps the id lists stable. Each value is
           type * 4 + where. */
        for (Map.Entry<String, Integer> e : new TreeMap<>(extra).entrySet()) {
            if (!e.getKey().startsWith(PREFIX)) {
                continue;
            }
            String id = e.getKey().substring(PREFIX.length());
            // Worked example: value 70 gives where 70 & 3 = 2 and type 70 >> 2 = 17, which is
            // clamped to 14 (cave); value -1 gives where 3 and type -1, which is clamped to 0.
            int where = whereOf(e.getValue());
            int type = Math.max(0, Math.min(TYPES.length - 1, typeOf(e.getValue())));
            // Where 0 marks a disabled entry; ids in the minecraft namespace and technical ids are
            // never collected.
            if (where == 0 || id.isEmpty() || id.startsWith("minecraft:") || isTechnical(id)) {
                continue;
            }
            if ((where & 1) != 0) {
                main[type].add(id);
            }
            if ((where & 2) != 0) {
                other[type].add(id);
            }
            all.add(id);
        }
    }

    public static ModBiomes of(Map<String, Integer> extra, int share) {
        // Share is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        return new ModBiomes(extra, Math.max(0, Math.min(100, share)));
    }

    /** Ids that are never placed as terrain. */
    public static boolean isTechnical(String id) {
        return id.equals("ars_nouveau:jar");
    }

    /**
     * Low two bits hold the where flags; typeOf takes the rest with an arithmetic shift, so a
     * negative code yields a negative type.
     */
    public static int whereOf(int code) {
        return code & 3;
    }

    public static int typeOf(int code) {
        return code >> 2;
    }

    /**
     * Inverse of whereOf and typeOf for where in 0..3: code(9, 3) = 39, whereOf(39) = 3,
     * typeOf(39) = 9.
     */
    public static int code(int type, int where) {
        return where + 4 * type;
    }

    public boolean isEmpty() {
        return all.isEmpty();
    }

    /** Has the slot any placeable resident (either where bit). */
    public boolean any(int type) {
        // Unlike has(), this ignores which island kind the resident is for.
        return !main[type].isEmpty() || !other[type].isEmpty();
    }

    /** Uniform over the slot's residents of both kinds, duplicates dropped. */
    public String pickAny(int type, long h) {
        // This local list hides the field of the same name; main ids come first in their order,
        // then other ids not yet present.
        List<String> all = new ArrayList<>(main[type]);
        for (String id : other[type]) {
            if (!all.contains(id)) {
                all.add(id);
            }
        }
        // floorMod keeps negative hashes in range, e.g. h = -1 over 3 ids picks index 2; an empty
        // slot makes floorMod divide by zero and throw ArithmeticException, so check any(type)
        // first.
        return all.get((int) Math.floorMod(h, (long) all.size()));
    }

    /** Cave residents of both kinds, duplicates dropped. */
    public List<String> caveIds() {
        // Builds a new list on each call, main cave ids first.
        List<String> out = new ArrayList<>(main[T_CAVE]);
        for (String id : other[T_CAVE]) {
            if (!out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /** Island resident matching the climate (winter ids when cold), or null
     *  if there is none. */
    public String pickIsland(boolean cold, long h) {
        // Only the other-islands list is searched; cold selects ids containing "winter", warm
        // selects the rest.
        List<String> l = new ArrayList<>();
        for (String id : other[T_ISLAND]) {
            if (id.contains("winter") == cold) {
                l.add(id);
                /* Mirage ids keep single weight, the others count three times. */
                if (!id.contains("mirage")) {
                    l.add(id);
                    l.add(id);
                }
            }
        }
        return l.isEmpty() ? null : l.get((int) Math.floorMod(h, (long) l.size()));
    }

    public int share() {
        return share;
    }

    public List<String> ids() {
        // Returns the field list itself rather than a copy.
        return all;
    }

    /** Has the slot any resident for the main island, or for the others. */
    public boolean has(int type, boolean mainIsland) {
        // Unlike any(), this checks only the list for the given island kind, which is the list
        // pick() reads.
        return !(mainIsland ? main[type] : other[type]).isEmpty();
    }

    /** Uniform over the slot's residents. Callers must check has() first. */
    public String pick(int type, boolean mainIsland, long h) {
        List<String> l = mainIsland ? main[type] : other[type];
        // With an empty list floorMod divides by zero and throws ArithmeticException.
        return l.get((int) Math.floorMod(h, (long) l.size()));
    }

    /** Slot type of a vanilla biome id, -1 if it has none. */
    public static int vanillaType(String id) {
        // Return values are TYPES indices 0 (forest) to 9 (mountain); vanilla ocean, river, beach
        // and all unlisted ids give -1.
        switch (id) {
            case "minecraft:forest", "minecraft:birch_forest", "minecraft:old_growth_birch_forest",
                    "minecraft:flower_forest", "minecraft:dark_forest" -> {
                return 0;
            }
            case "minecraft:plains", "minecraft:sunflower_plains", "minecraft:meadow",
                    "minecraft:cherry_grove" -> {
                return 1;
            }
            case "minecraft:taiga", "minecraft:old_growth_pine_taiga", "minecraft:old_growth_spruce_taiga" -> {
                return 2;
            }
            case "minecraft:snowy_plains", "minecraft:snowy_taiga", "minecraft:ice_spikes",
                    "minecraft:grove" -> {
                return 3;
            }
            case "minecraft:desert" -> {
                return 4;
            }
            case "minecraft:savanna", "minecraft:savanna_plateau", "minecraft:windswept_savanna" -> {
                return 5;
            }
            case "minecraft:jungle", "minecraft:sparse_jungle", "minecraft:bamboo_jungle" -> {
                return 6;
            }
            case "minecraft:swamp", "minecraft:mangrove_swamp" -> {
                return 7;
            }
            case "minecraft:badlands", "minecraft:wooded_badlands", "minecraft:eroded_badlands" -> {
                return 8;
            }
            case "minecraft:windswept_hills", "minecraft:windswept_gravelly_hills",
                    "minecraft:windswept_forest", "minecraft:stony_shore" -> {
                return 9;
            }
            default -> {
                return -1;
            }
        }
    }

    /** Guesses a slot type from the id's path: the first word group found in
     *  it wins, forest is the fallback. */
    public static int guessType(String id) {
        // Takes the text after the first colon, or the whole id when there is none (indexOf gives
        // -1, plus 1 is 0).
        String p = id.substring(id.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        // Checks run in a fixed order and match substrings, so earlier groups win: "frozen_river"
        // gives river (11) before the snow words are tried, and "white_cliffs" gives snowy (3)
        // through "white" before the mountain words are tried.
        if (has(p, "cave")) {
            return T_CAVE;
        }
        if (has(p, "ocean")) {
            return T_OCEAN;
        }
        if (has(p, "river")) {
            return T_RIVER;
        }
        if (has(p, "beach", "shore")) {
            return T_BEACH;
        }
        if (has(p, "isles", "island")) {
            return T_ISLAND;
        }
        if (has(p, "desert", "dune", "sand", "oasis")) {
            return 4;
        }
        if (has(p, "badland", "mesa", "canyon", "red_rock")) {
            return 8;
        }
        if (has(p, "savanna", "acacia")) {
            return 5;
        }
        if (has(p, "jungle", "rainforest", "tropic", "bamboo")) {
            return 6;
        }
        if (has(p, "swamp", "mangrove", "bog", "marsh", "fen", "bayou")) {
            return 7;
        }
        if (has(p, "snow", "ice", "frozen", "glacier", "frost", "tundra", "cold", "white")) {
            return 3;
        }
        if (has(p, "taiga", "spruce", "pine", "conifer", "fir")) {
            return 2;
        }
        if (has(p, "mountain", "peak", "highland", "hill", "cliff", "crag",
                "alp", "volcan", "rock", "stone", "ridge")) {
            return 9;
        }
        if (has(p, "plain", "meadow", "field", "steppe", "grass", "prairie",
                "lavender", "blossom", "cherry", "flower", "shrub")) {
            return 1;
        }
        return 0;
    }

    private static boolean has(String s, String... words) {
        for (String w : words) {
            if (s.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /** Ids of the enabled, non-technical mod biomes. */
    public static List<String> enabledIds(Map<String, Integer> extra) {
        // The share argument plays no part in which ids are accepted.
        return new ModBiomes(extra, 1).all;
    }

    /** Share each Terralith preset mode expects. */
    public static final int[] MODE_SHARE = { 0, 30, 30, 60 };

    /**
     * Modes 1 to 3 index MODE_SHARE and select presets; manual and off come only out of
     * detectMode, and terralithPreset returns an empty map for them.
     */
    public static final int MODE_MANUAL = 0;
    public static final int MODE_MIN = 1;
    public static final int MODE_CAVES = 2;
    public static final int MODE_FULL = 3;
    public static final int MODE_OFF = 4;

    /**
     * Each entry is "slot:name": the part before the colon picks the type through typeIndex, the
     * rest becomes the Terralith id path, e.g. "ocean:deep_warm_ocean" becomes key
     * "mb:terralith:deep_warm_ocean" with code(10, 3) = 43.
     */
    private static final String[] T_MIN = {
            /* forests */ "forest:moonlight_grove", "forest:lavender_forest", "forest:forested_highlands",
            /* plains */ "plains:lavender_valley", "plains:blooming_valley", "plains:sakura_grove", "plains:steppe",
            /* taiga */ "taiga:siberian_taiga", "taiga:birch_taiga",
            /* snowy */ "snowy:wintry_forest", "snowy:snowy_maple_forest",
            /* desert */ "desert:lush_desert", "desert:desert_oasis", "desert:ancient_sands",
            /* savanna */ "savanna:ashen_savanna", "savanna:fractured_savanna",
            /* jungle */ "jungle:tropical_jungle", "jungle:amethyst_rainforest",
            /* swamp */ "swamp:orchid_swamp",
            /* badlands */ "badlands:bryce_canyon", "badlands:warped_mesa",
            /* deep water + beaches */ "ocean:deep_warm_ocean", "river:warm_river", "beach:gravel_beach" };

    private static final String[] T_FULL_LAND = {
            "forest:cloud_forest", "forest:lush_valley", "forest:shield",
            "plains:moonlight_valley", "plains:blooming_plateau", "plains:sakura_valley",
            "plains:valley_clearing", "plains:shield_clearing",
            "plains:cold_shrubland", "plains:rocky_shrubland",
            "taiga:siberian_grove",
            "snowy:wintry_lowlands", "snowy:snowy_cherry_grove", "snowy:snowy_shield",
            "snowy:alpine_grove", "snowy:ice_marsh", "snowy:snowy_badlands",
            "desert:red_oasis", "desert:desert_canyon",
            "desert:desert_spires", "desert:sandstone_valley", "desert:gravel_desert",
            "savanna:savanna_slopes", "savanna:brushland", "savanna:shrubland",
            "savanna:hot_shrubland",
            "jungle:rocky_jungle", "jungle:jungle_mountains", "jungle:amethyst_canyon",
            "badlands:savanna_badlands", "badlands:painted_mountains", "badlands:white_mesa",
            "mountain:rocky_mountains", "mountain:highlands", "mountain:alpine_highlands",
            "mountain:arid_highlands", "mountain:temperate_highlands",
            "mountain:haze_mountain", "mountain:emerald_peaks",
            "mountain:scarlet_mountains",
            "mountain:windswept_spires", "mountain:stony_spires",
            "mountain:white_cliffs", "mountain:granite_cliffs", "mountain:basalt_cliffs", "mountain:frozen_cliffs",
            "mountain:glacial_chasm", "mountain:yosemite_cliffs", "mountain:yosemite_lowlands",
            "mountain:yellowstone", "mountain:caldera", "mountain:volcanic_crater", "mountain:volcanic_peaks" };

    /**
     * These are placed with where 2 only, in the other-islands slot.
     */
    private static final String[] T_ISLANDS = {
            "alpha_islands", "alpha_islands_winter", "mirage_isles" };

    /**
     * Placed as "terralith:cave/" plus the name, in the cave slot on both island kinds.
     */
    private static final String[] T_CAVES = {
            "andesite_caves", "deep_caves", "diorite_caves", "frostfire_caves", "fungal_caves",
            "granite_caves", "infested_caves", "mantle_caves", "thermal_caves", "tuff_caves",
            "underground_jungle" };

    /**
     * An unknown slot name falls back to 0 (forest).
     */
    private static int typeIndex(String name) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /** Config-map entries of a preset mode, only for ids that are available. */
    public static Map<String, Integer> terralithPreset(int mode, Collection<String> available) {
        Map<String, Integer> out = new TreeMap<>();
        if (mode < MODE_MIN || mode > MODE_FULL) {
            return out;
        }
        for (String e : T_MIN) {
            put(out, "terralith:" + e.substring(e.indexOf(':') + 1),
                    typeIndex(e.substring(0, e.indexOf(':'))), 3, available);
        }
        // Modes nest: caves mode adds the cave entries to the minimal set, and full mode also gets
        // the caves because MODE_FULL is at least MODE_CAVES.
        if (mode >= MODE_CAVES) {
            for (String c : T_CAVES) {
                put(out, "terralith:cave/" + c, T_CAVE, 3, available);
            }
        }
        if (mode == MODE_FULL) {
            for (String e : T_FULL_LAND) {
                put(out, "terralith:" + e.substring(e.indexOf(':') + 1),
                        typeIndex(e.substring(0, e.indexOf(':'))), 3, available);
            }
            for (String i : T_ISLANDS) {
                /* islands go to the other-islands slot only */
                put(out, "terralith:" + i, T_ISLAND, 2, available);
            }
        }
        return out;
    }

    private static void put(Map<String, Integer> out, String id, int type, int where,
                            Collection<String> available) {
        // Ids missing from available are left out, so a preset shrinks to what is actually
        // installed.
        if (available.contains(id)) {
            out.put(PREFIX + id, code(type, where));
        }
    }

    /**
     * Which preset mode do the Terralith entries of a config correspond to?
     * The exact entries AND the mode's share ({@link #MODE_SHARE}) must match;
     * otherwise manual, or off when there are no such entries.
     */
    public static int detectMode(Map<String, Integer> extra, Collection<String> available) {
        Map<String, Integer> now = new TreeMap<>();
        for (Map.Entry<String, Integer> e : extra.entrySet()) {
            // Entries with where 0 are left out, so disabled Terralith leftovers do not stop a
            // preset from matching.
            if (e.getKey().startsWith("mb:terralith:") && whereOf(e.getValue()) > 0) {
                now.put(e.getKey(), e.getValue());
            }
        }
        // Share is read from the "modbiome_share" entry, 0 when absent.
        int share = extra.getOrDefault("modbiome_share", 0);
        for (int m = MODE_MIN; m <= MODE_FULL; m++) {
            // Both must hold: the same keys with the same codes, and the share listed for that
            // mode, e.g. caves mode needs share 30.
            if (now.equals(terralithPreset(m, available)) && share == MODE_SHARE[m]) {
                return m;
            }
        }
        // Terralith entries that match no preset count as manual.
        return now.isEmpty() ? MODE_OFF : MODE_MANUAL;
    }
}
