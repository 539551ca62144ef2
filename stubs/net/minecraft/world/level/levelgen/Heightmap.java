// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk, the first free y above the top block that the type counts. */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        /**
         * This stub finds leaves through the LEAVES tag, where the game tests whether the block is
         * a LeavesBlock.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }

    private final ChunkAccess chunk;
    private final Types type;
    private final int[] first = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(first, chunk.getMinBuildHeight());
    }

    public int getFirstAvailable(int x, int z) { return first[(x & 15) + (z & 15) * 16]; }

    private void setHeight(int x, int z, int y) { first[(x & 15) + (z & 15) * 16] = y; }

    /** Takes a block set at (x, y, z) into account; true when the column's value changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int f = getFirstAvailable(x, z);
        if (y <= f - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= f) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (f - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int yy = y - 1; yy >= chunk.getMinBuildHeight(); yy--) {
                if (type.isOpaque().test(chunk.getBlockState(pos.set(x, yy, z)))) {
                    setHeight(x, z, yy + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinBuildHeight());
            return true;
        }
        return false;
    }
}
