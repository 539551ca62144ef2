/*
 * Defines the mod's common settings on one shared builder. Each setting has a default and an
 * inclusive range that the config system enforces, and all of them are then built into SPEC, which
 * the mod constructor registers as a COMMON config. Other code reads the values through these
 * public fields.
 */
package dev.archipelago;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Common mod settings. */
public final class ArchipelagoConfig {

    /**
     * Every define call below adds its setting to this one builder.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue MAIN_ISLAND_SIZE = BUILDER
            .comment("Approximate diameter of the main (starting) island in blocks. 1000 = about 1000x1000.")
            .defineInRange("mainIslandSize", 1000, 300, 4000);

    /**
     * The 2.5x rule in the comment is advice only, because this range check is independent of
     * mainIslandSize. With the defaults 1000 and 3000 the ratio is 3, but a size of 4000 with a
     * spacing of 3000 would still be accepted.
     */
    public static final ModConfigSpec.IntValue ARCHIPELAGO_SPACING = BUILDER
            .comment("Distance between neighbouring archipelagos in blocks (about 3000 = 6-7 minutes by boat).",
                    "Keep it at least 2.5x the main island size, otherwise archipelagos may overlap.")
            .defineInRange("archipelagoSpacing", 3000, 1500, 12000);

    public static final ModConfigSpec.IntValue SMALL_ISLAND_MIN = BUILDER
            .comment("Minimum size of a small island in blocks.")
            .defineInRange("smallIslandMinSize", 50, 20, 300);

    public static final ModConfigSpec.IntValue SMALL_ISLAND_MAX = BUILDER
            .comment("Maximum size of a small island in blocks (the fortress island always uses this size).")
            .defineInRange("smallIslandMaxSize", 100, 30, 400);

    public static final ModConfigSpec.IntValue START_SMALL_ISLANDS = BUILDER
            .comment("Number of small single-biome islands around the main island (the first one holds the fortress).")
            .defineInRange("startSmallIslands", 16, 4, 40);

    public static final ModConfigSpec.IntValue FAR_SMALL_ISLANDS = BUILDER
            .comment("Approximate number of small islands in each far archipelago.")
            .defineInRange("farSmallIslands", 9, 3, 30);

    public static final ModConfigSpec.IntValue VILLAGES = BUILDER
            .comment("Number of guaranteed villages on the main island (0, 1 or 2). 0 leaves the island free for building.")
            .defineInRange("villages", 2, 0, 2);

    public static final ModConfigSpec.BooleanValue COMMANDS_FOR_EVERYONE = BUILDER
            .comment("true: every player may use /archipelago find, where and list (and see where islands, volcanoes and big buildings are).",
                    "false: only operators (cheats on) may. /archipelago compass and set always need operator rights.")
            .define("commandsForEveryone", true);

    /**
     * Static fields initialise top to bottom, so this runs after every define above, and it must
     * stay the last use of BUILDER.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ArchipelagoConfig() {}
}
