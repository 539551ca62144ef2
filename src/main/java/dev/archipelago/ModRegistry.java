/*
 * Declares three NeoForge deferred registers under the mod id, for biome-source codecs,
 * chunk-generator codecs and structure placement types, and registers one entry in each. Every
 * holder resolves only once its register has been attached to a mod event bus.
 */
package dev.archipelago;

import com.mojang.serialization.MapCodec;

import dev.archipelago.world.ArchipelagoBiomeSource;
import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.FixedPlacement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRegistry {

    private ModRegistry() {}

    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
        DeferredRegister.create(Registries.BIOME_SOURCE, ArchipelagoMod.MOD_ID);

    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
        DeferredRegister.create(Registries.CHUNK_GENERATOR, ArchipelagoMod.MOD_ID);

    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
        DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, ArchipelagoMod.MOD_ID);

    /**
     * Registered under the path "archipelago"; the supplier hands back the codec already held as a
     * static field rather than building a new one.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<ArchipelagoBiomeSource>>
        BIOME_SOURCE = BIOME_SOURCES.register("archipelago", () -> ArchipelagoBiomeSource.CODEC);

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<ArchipelagoChunkGenerator>>
        CHUNK_GENERATOR = CHUNK_GENERATORS.register("archipelago", () -> ArchipelagoChunkGenerator.CODEC);

    /**
     * The outer lambda is the deferred supplier; the inner lambda implements
     * StructurePlacementType itself, whose single method returns the codec used to read and write
     * FixedPlacement.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<FixedPlacement>>
        FIXED_PLACEMENT = PLACEMENTS.register("fixed", () -> () -> FixedPlacement.CODEC);
}
