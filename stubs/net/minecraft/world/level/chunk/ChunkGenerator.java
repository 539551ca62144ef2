// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Generates a level's chunks; subtypes are read by their registered "type". */
public abstract class ChunkGenerator {
    /**
     * Holds a level's biome source and reads or writes each generator through the codec of its
     * registered type, leaving noise, surface, carving and height queries to subclasses.
     */
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
        .dispatchStable(ChunkGenerator::codec, Function.identity());

    protected final BiomeSource biomeSource;

    /**
     * In this stub the constructor only stores the biome source; vanilla's also takes each biome's
     * generation settings and lazily builds the per-step feature lists from them.
     */
    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** The structure sets this generator places, with the level seed. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> lookup, RandomState random, long seed) {
        return ChunkGeneratorStructureState.createForNormal(random, seed, biomeSource, lookup);
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                                                                 StructureManager structures, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
                                      StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);

    /** Vanilla's features; the stand-in places none. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {}

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getGenDepth();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    /** Vanilla's search of structure starts; the stand-in places no structure pieces, so it finds none. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                     BlockPos from, int searchRadius, boolean skipKnown) {
        return null;
    }
}
