/*
 * Holds a fixed catalogue of archipelago profiles, each pairing a primary land biome with
 * secondary biomes, a coast ocean, beach and cold flags, and chest contents. The profiles sit in
 * two immutable lists, ALL and EXTRA, and their order matters: pick walks ALL and then EXTRA,
 * subtracting each profile's weight from a number in 0..TOTAL-1 until the number falls inside one
 * profile's span. everything returns the same order as a single list.
 */
package dev.archipelago.world;

import java.util.ArrayList;
import java.util.List;

/** Archipelago profiles: a main biome and the secondary biomes around it, drawn by weight. */
public final class Profiles {
    private Profiles() {}
    /**
     * One chest entry: an item id and the count given with it.
     */
    public record ChestItem(String item, int count) {}
    /** ocean = biome at the coast of the archipelago. beach = a sandy fringe is drawn there. */
    public record Profile(String id, String primary, List<String> secondary, String ocean, boolean beach, boolean cold,
                          List<ChestItem> chest) {}
    /**
     * Shorthand that keeps each chest list below on one line.
     */
    private static ChestItem i(String id, int n) { return new ChestItem(id, n); }
    /** The core profiles, each with its chest contents. */
    public static final List<Profile> ALL = List.of(
        new Profile("jungle", "minecraft:jungle",
            List.of("minecraft:bamboo_jungle", "minecraft:sparse_jungle"), "minecraft:warm_ocean", true, false,
            List.of(i("minecraft:jungle_log", 8), i("minecraft:stripped_jungle_log", 8), i("minecraft:jungle_planks", 16))),
        new Profile("swamp", "minecraft:swamp",
            List.of("minecraft:mangrove_swamp"), "minecraft:ocean", false, false,
            List.of(i("minecraft:mangrove_log", 8), i("minecraft:stripped_mangrove_log", 8), i("minecraft:mud_bricks", 16))),
        new Profile("desert", "minecraft:desert",
            List.of(), "minecraft:lukewarm_ocean", false, false,
            List.of(i("minecraft:cut_sandstone", 16), i("minecraft:smooth_sandstone", 16), i("minecraft:dead_bush", 2))),
        new Profile("cherry", "minecraft:cherry_grove",
            List.of("minecraft:meadow", "minecraft:flower_forest"), "minecraft:lukewarm_ocean", true, false,
            List.of(i("minecraft:cherry_log", 8), i("minecraft:stripped_cherry_log", 8), i("minecraft:cherry_planks", 16))),
        new Profile("taiga", "minecraft:taiga",
            List.of("minecraft:snowy_taiga", "minecraft:old_growth_pine_taiga"), "minecraft:cold_ocean", true, true,
            List.of(i("minecraft:spruce_log", 8), i("minecraft:stripped_spruce_log", 8), i("minecraft:spruce_planks", 16))),
        new Profile("savanna", "minecraft:savanna",
            List.of("minecraft:windswept_savanna"), "minecraft:lukewarm_ocean", true, false,
            List.of(i("minecraft:acacia_log", 8), i("minecraft:stripped_acacia_log", 8), i("minecraft:acacia_planks", 16))),
        new Profile("badlands", "minecraft:badlands",
            List.of("minecraft:wooded_badlands", "minecraft:eroded_badlands"), "minecraft:lukewarm_ocean", false, false,
            List.of(i("minecraft:red_sand", 16), i("minecraft:terracotta", 16), i("minecraft:red_sandstone", 8))),
        new Profile("snow", "minecraft:snowy_plains",
            List.of("minecraft:snowy_taiga", "minecraft:grove"), "minecraft:frozen_ocean", true, true,
            List.of(i("minecraft:snow_block", 16), i("minecraft:packed_ice", 8), i("minecraft:spruce_planks", 8))),
        new Profile("dark_forest", "minecraft:dark_forest",
            List.of("minecraft:forest"), "minecraft:ocean", true, false,
            List.of(i("minecraft:dark_oak_log", 8), i("minecraft:stripped_dark_oak_log", 8), i("minecraft:dark_oak_planks", 16)))
    );
    /** Additional profiles; mushroom has its own, lower weight. */
    public static final List<Profile> EXTRA = List.of(
        new Profile("mushroom", "minecraft:mushroom_fields",
            List.of(), "minecraft:ocean", false, false,
            List.of(i("minecraft:mycelium", 16), i("minecraft:red_mushroom_block", 8), i("minecraft:brown_mushroom_block", 8))),
        new Profile("ice", "minecraft:ice_spikes",
            List.of("minecraft:snowy_plains"), "minecraft:frozen_ocean", true, true,
            List.of(i("minecraft:packed_ice", 16), i("minecraft:blue_ice", 4), i("minecraft:snow_block", 16))),
        new Profile("rocky", "minecraft:windswept_hills",
            List.of("minecraft:windswept_gravelly_hills", "minecraft:windswept_forest"), "minecraft:cold_ocean", false, false,
            List.of(i("minecraft:andesite", 16), i("minecraft:gravel", 16), i("minecraft:mossy_cobblestone", 8))),
        new Profile("sunflower", "minecraft:sunflower_plains",
            List.of("minecraft:old_growth_birch_forest"), "minecraft:lukewarm_ocean", true, false,
            List.of(i("minecraft:birch_log", 8), i("minecraft:stripped_birch_log", 8), i("minecraft:birch_planks", 16))),
        new Profile("spruce", "minecraft:old_growth_spruce_taiga",
            List.of("minecraft:old_growth_pine_taiga", "minecraft:taiga"), "minecraft:cold_ocean", true, false,
            List.of(i("minecraft:spruce_log", 8), i("minecraft:mossy_cobblestone", 8), i("minecraft:podzol", 8))),
        new Profile("plateau", "minecraft:savanna_plateau",
            List.of("minecraft:windswept_savanna", "minecraft:savanna"), "minecraft:lukewarm_ocean", true, false,
            List.of(i("minecraft:acacia_planks", 16), i("minecraft:coarse_dirt", 16), i("minecraft:terracotta", 8))),
        new Profile("snow_peaks", "minecraft:grove",
            List.of("minecraft:snowy_slopes", "minecraft:snowy_taiga"), "minecraft:frozen_ocean", true, true,
            List.of(i("minecraft:snow_block", 16), i("minecraft:packed_ice", 8), i("minecraft:stone", 16))),
        new Profile("stony_shore", "minecraft:stony_shore",
            List.of("minecraft:windswept_gravelly_hills"), "minecraft:cold_ocean", false, false,
            List.of(i("minecraft:cobblestone", 16), i("minecraft:gravel", 16), i("minecraft:andesite", 8))),
        new Profile("reef", "minecraft:beach",
            List.of(), "minecraft:warm_ocean", false, false,
            List.of(i("minecraft:sand", 16), i("minecraft:cut_sandstone", 16), i("minecraft:prismarine_bricks", 8)))
    );
    /**
     * Each core profile weighs 12, the mushroom profile 4 and every other extra profile 6, so a
     * core profile is twice as likely as a non-mushroom extra one; with 9 core and 9 extra
     * profiles, TOTAL is 9*12 + 4 + 8*6 = 160.
     */
    private static final int W_CORE = 12, W_MUSHROOM = 4, W_EXTRA = 6; // draw weights
    /** All profiles: the core ones followed by the extra ones. */
    public static List<Profile> everything() {
        // Builds a new mutable list on each call, with core profiles first, so its order matches
        // the order pick walks; adding to or removing from the returned list leaves ALL and EXTRA
        // untouched.
        ArrayList<Profile> all = new ArrayList<>(ALL); all.addAll(EXTRA); return all;
    }
    /** Sum of all weights; pick expects a number 0..TOTAL-1. */
    public static final int TOTAL = ALL.size() * W_CORE + W_MUSHROOM + (EXTRA.size() - 1) * W_EXTRA;
    /**
     * Maps a weighted draw to a profile by consuming weights in list order, so reordering either
     * list changes which profile each u selects. TOTAL matches these spans only while exactly one
     * EXTRA entry has the id mushroom.
     */
    public static Profile pick(int u) {
        // Each core profile owns a span of 12: u = 0..11 gives jungle, 12..23 gives swamp, and so
        // on up to 96..107 for dark_forest; a negative u already passes the first test and yields
        // jungle.
        for (Profile p : ALL) { if (u < W_CORE) return p; u -= W_CORE; }
        // What is left of u is counted from 108. For u = 110, 2 remains and mushroom (span 4) is
        // chosen; for u = 115, 7 remains, mushroom consumes 4, and 3 < 6 picks ice; the last
        // profile, reef, covers 154..159.
        for (Profile p : EXTRA) { int w = p.id().equals("mushroom") ? W_MUSHROOM : W_EXTRA; if (u < w) return p; u -= w; }
        // Reached only when u is 160 or more, which then returns jungle, the same profile as the
        // first span.
        return ALL.get(0); // out-of-range input
    }
}
