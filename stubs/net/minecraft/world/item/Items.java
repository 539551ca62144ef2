// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Vanilla items that the mod's code names. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item COMPASS = register("compass");
    public static final Item ENCHANTED_BOOK = register("enchanted_book");

    static {
        // Each id becomes a plain Item with no link to a block, unlike Minecraft, where block
        // items such as stone or sand are BlockItems.
        for (String id : new String[] {"acacia_log", "acacia_planks", "amethyst_shard", "andesite", "baked_potato",
            "birch_log", "birch_planks", "blue_ice", "bread", "brown_mushroom_block", "cherry_log", "cherry_planks",
            "coarse_dirt", "cobblestone", "cooked_beef", "cooked_porkchop", "cooked_salmon", "cut_sandstone",
            "dark_oak_log", "dark_oak_planks", "dead_bush", "diamond", "emerald", "gold_nugget", "golden_apple",
            "gravel", "iron_ingot", "jungle_log", "jungle_planks", "lapis_lazuli", "mangrove_log", "mossy_cobblestone",
            "mud_bricks", "mycelium", "name_tag", "packed_ice", "podzol", "prismarine_bricks", "red_mushroom_block",
            "red_sand", "red_sandstone", "sand", "smooth_sandstone", "snow_block", "spruce_log", "spruce_planks",
            "spyglass", "stone", "stripped_acacia_log", "stripped_birch_log", "stripped_cherry_log",
            "stripped_dark_oak_log", "stripped_jungle_log", "stripped_mangrove_log", "stripped_spruce_log",
            "terracotta", "torch"}) register(id);
    }

    private Items() {}

    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, id, new Item());
    }
}
