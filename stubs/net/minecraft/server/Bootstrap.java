// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Fills the built-in registries with vanilla's entries, once, before anything else runs. */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Registers only these six entries, unlike Minecraft's bootstrap, which fills every
        // built-in registry.
        Registry.register(BuiltInRegistries.BLOCK, "air", Blocks.AIR);
        Registry.register(BuiltInRegistries.ITEM, "air", Items.AIR);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, "multi_noise", MultiNoiseBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, "the_end", TheEndBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, "noise", NoiseBasedChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, "random_spread", StructurePlacementType.RANDOM_SPREAD);
    }
}
