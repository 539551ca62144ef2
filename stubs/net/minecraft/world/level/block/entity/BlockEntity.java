// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Data attached to a placed block. */
public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private boolean changed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockPos getBlockPos() { return pos; }

    public BlockState getBlockState() { return state; }

    public void setChanged() { changed = true; }

    public boolean isChanged() { return changed; }
}
