// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** The registries filled in code: vanilla's entries, and the mod's through its deferred registers. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = new MappedRegistry<>(Registries.BIOME_SOURCE);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = new MappedRegistry<>(Registries.CHUNK_GENERATOR);
    public static final Registry<StructurePlacementType<?>> STRUCTURE_PLACEMENT = new MappedRegistry<>(Registries.STRUCTURE_PLACEMENT);

    private BuiltInRegistries() {}

    /** The built-in registry with that key, or null. */
    public static Registry<?> byKey(net.minecraft.resources.ResourceKey<?> key) {
        for (Registry<?> r : new Registry<?>[] {BLOCK, ITEM, BIOME_SOURCE, CHUNK_GENERATOR, STRUCTURE_PLACEMENT})
            if (r.key().equals(key)) return r;
        return null;
    }
}
