// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.ServerLevelData;

/** A server level: its generator, chunks and saved data. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final ServerLevelData levelData = new ServerLevelData();
    private final int minY, height;

    /** Builds the level and its structure state, as the server does on start. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        // Unlike Minecraft, which takes the build height from the dimension type, this stub reads
        // minY and height from the noise settings, so a generator that is not noise-based fails
        // this cast.
        var settings = ((NoiseBasedChunkGenerator) generator).generatorSettings().value();
        this.minY = settings.minY();
        this.height = settings.height();
        RandomState random = RandomState.create(seed);
        ChunkGeneratorStructureState state = generator.createState(
            server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET), random, seed);
        this.chunkSource = new ServerChunkCache(this, generator, random, state);
    }

    public MinecraftServer getServer() { return server; }

    public ResourceKey<Level> dimension() { return dimension; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public ServerLevelData getLevelData() { return levelData; }

    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }

    @Override public long getSeed() { return seed; }

    public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }

    @Override public int getMinBuildHeight() { return minY; }

    @Override public int getHeight() { return height; }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override public BlockState getBlockState(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /**
     * The flags are ignored, so neighbours get no updates and nothing is sent to clients, unlike
     * Minecraft.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlockIn(chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4), pos, state);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        // A chunk that is not yet fully generated gives null here, while Minecraft loads or
        // generates the chunk first.
        ChunkAccess c = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return c == null ? null : c.getBlockEntity(pos);
    }

    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        return chunkSource.getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }

    /** Sets the block and gives it the block entity its kind has, or takes an old one away. */
    static boolean setBlockIn(ChunkAccess chunk, BlockPos pos, BlockState state) {
        if (chunk.setBlockState(pos, state, false) == null) return false;
        BlockEntity be = state.getBlock().newBlockEntity(pos, state);
        if (be != null) chunk.setBlockEntity(be);
        else chunk.removeBlockEntity(pos);
        return true;
    }
}
