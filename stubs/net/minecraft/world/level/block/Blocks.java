// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Vanilla blocks that the mod's code names. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block CAVE_AIR = register("cave_air", new Block(false));
    public static final Block STONE = register("stone", new Block());
    public static final Block BEDROCK = register("bedrock", new Block());
    public static final Block WATER = register("water", new Block(false));
    public static final Block LAVA = register("lava", new Block(false));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(true, BlockStateProperties.SNOWY));
    public static final Block DIRT = register("dirt", new Block());
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block());
    public static final Block PODZOL = register("podzol", new Block(true, BlockStateProperties.SNOWY));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block());
    public static final Block MYCELIUM = register("mycelium", new Block(true, BlockStateProperties.SNOWY));
    public static final Block SAND = register("sand", new Block());
    public static final Block RED_SAND = register("red_sand", new Block());
    public static final Block GRAVEL = register("gravel", new Block());
    public static final Block TERRACOTTA = register("terracotta", new Block());
    public static final Block SNOW = register("snow", new Block(false));
    public static final Block SNOW_BLOCK = register("snow_block", new Block());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block PUMPKIN = register("pumpkin", new Block());
    public static final Block MELON = register("melon", new Block());
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(false));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block());
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block());
    public static final Block OAK_LOG = register("oak_log", new Block());
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());

    static {
        // This stub binds the logs and leaves tags here, with the oak log and oak leaves as their
        // only members; in the game, block tags are filled from data packs and hold many blocks.
        MappedRegistry<Block> blocks = (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
        blocks.bindTag(BlockTags.LOGS, ResourceLocation.withDefaultNamespace("oak_log"));
        blocks.bindTag(BlockTags.LEAVES, ResourceLocation.withDefaultNamespace("oak_leaves"));
    }

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
