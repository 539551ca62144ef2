// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The level's chunks, generated on demand in Minecraft's order: noise, surface and carvers for the
 * chunk and its eight neighbours, then the chunk's decoration over that 3x3 region.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final StructureManager structureManager = new StructureManager();
    private final Map<ChunkPos, ChunkAccess> carved = new HashMap<>();
    private final Set<ChunkPos> done = new HashSet<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState,
                            ChunkGeneratorStructureState structureState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.structureState = structureState;
    }

    public ChunkGenerator getGenerator() { return generator; }

    public RandomState randomState() { return randomState; }

    public ChunkGeneratorStructureState getGeneratorState() { return structureState; }

    /** The chunk if it is fully generated, else null. */
    public ChunkAccess getChunkNow(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        return done.contains(pos) ? carved.get(pos) : null;
    }

    /** The chunk, generated fully first if needed. */
    public ChunkAccess getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        if (!done.contains(pos)) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) carved(x + dx, z + dz);
            done.add(pos);
            generator.applyBiomeDecoration(new WorldGenRegion(level, this::carved, pos), carved.get(pos), structureManager);
        }
        return carved.get(pos);
    }

    /** The chunk with its terrain, surface and carvers, but not yet decorated. */
    ChunkAccess carved(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        ChunkAccess chunk = carved.get(pos);
        if (chunk != null) return chunk;
        chunk = new ProtoChunk(pos, level.getMinBuildHeight(), level.getHeight());
        chunk = generator.fillFromNoise(Blender.empty(), randomState, structureManager, chunk).join();
        WorldGenRegion region = new WorldGenRegion(level, (cx, cz) -> cx == x && cz == z ? carved.get(pos) : null, pos);
        carved.put(pos, chunk);
        generator.buildSurface(region, structureManager, randomState, chunk);
        for (GenerationStep.Carving step : GenerationStep.Carving.values())
            generator.applyCarvers(region, level.getSeed(), randomState, new BiomeManager(), structureManager, chunk, step);
        return chunk;
    }
}
