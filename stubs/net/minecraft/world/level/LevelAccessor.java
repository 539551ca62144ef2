// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Reading and writing blocks of a level. */
public interface LevelAccessor extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    BlockEntity getBlockEntity(BlockPos pos);

    RegistryAccess registryAccess();

    /** The first free y above the column's top block that the heightmap counts. */
    int getHeight(Heightmap.Types type, int x, int z);
}
