// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.server.level;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** The chunks around a chunk under generation, as one level; blocks outside them read as air. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final BiFunction<Integer, Integer, ChunkAccess> chunks;
    private final ChunkPos center;

    public WorldGenRegion(ServerLevel level, BiFunction<Integer, Integer, ChunkAccess> chunks, ChunkPos center) {
        this.level = level;
        this.chunks = chunks;
        this.center = center;
    }

    public ChunkPos getCenter() { return center; }

    private ChunkAccess chunkAt(BlockPos pos) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // Minecraft throws when a chunk outside the region is read, instead of giving air or the
        // minimum height.
        if (Math.abs(cx - center.x) > 1 || Math.abs(cz - center.z) > 1) return null;
        return chunks.apply(cx, cz);
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        ChunkAccess c = chunkAt(pos);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    /**
     * As in the level, the flags are ignored.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        ChunkAccess c = chunkAt(pos);
        return c != null && ServerLevel.setBlockIn(c, pos, state);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        ChunkAccess c = chunkAt(pos);
        return c == null ? null : c.getBlockEntity(pos);
    }

    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess c = chunkAt(new BlockPos(x, 0, z));
        return c == null ? getMinBuildHeight() : c.getHeight(type, x, z) + 1;
    }

    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }

    @Override public long getSeed() { return level.getSeed(); }

    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override public int getHeight() { return level.getHeight(); }
}
