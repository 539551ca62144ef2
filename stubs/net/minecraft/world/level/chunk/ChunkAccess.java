// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A chunk's blocks (a palette per chunk), heightmaps and block entities. */
public abstract class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final short[] blocks;
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Short> paletteIds = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<BlockPos> postProcessing = new ArrayList<>();

    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
        this.blocks = new short[16 * 16 * height];
        id(Blocks.AIR.defaultBlockState());
    }

    private short id(BlockState state) {
        return paletteIds.computeIfAbsent(state, s -> {
            palette.add(s);
            return (short) (palette.size() - 1);
        });
    }

    private int index(int x, int y, int z) { return ((y - minY) * 16 + (z & 15)) * 16 + (x & 15); }

    public ChunkPos getPos() { return pos; }

    @Override public int getMinBuildHeight() { return minY; }

    @Override public int getHeight() { return height; }

    public BlockState getBlockState(BlockPos p) {
        // A y outside the chunk gives plain air in this stub, where the game's proto chunk gives
        // void air.
        if (p.getY() < minY || p.getY() >= minY + height) return Blocks.AIR.defaultBlockState();
        return palette.get(blocks[index(p.getX(), p.getY(), p.getZ())]);
    }

    /** Sets a block and updates the heightmaps; returns the old state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state, boolean moved) {
        if (p.getY() < minY || p.getY() >= minY + height) return null;
        int i = index(p.getX(), p.getY(), p.getZ());
        BlockState old = palette.get(blocks[i]);
        if (old.equals(state)) return null;
        blocks[i] = id(state);
        for (Heightmap map : heightmaps.values()) map.update(p.getX() & 15, p.getY(), p.getZ() & 15, state);
        return old;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The y of the column's top block that the heightmap counts (computed now if the map is missing). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap map = heightmaps.get(type);
        if (map == null) {
            map = getOrCreateHeightmapUnprimed(type);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++)
                for (int y = minY + height - 1; y >= minY; y--)
                    if (map.update(lx, y, lz, getBlockState(p.set(lx, y, lz)))) break;
        }
        return map.getFirstAvailable(x & 15, z & 15) - 1;
    }

    /**
     * This stub keeps whole positions in one list; the game packs them as short offsets in a list
     * per section.
     */
    public void markPosForPostprocessing(BlockPos p) { postProcessing.add(p.immutable()); }

    public List<BlockPos> getPostProcessing() { return postProcessing; }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p.immutable()); }

    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }

    public void removeBlockEntity(BlockPos p) { blockEntities.remove(p.immutable()); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
