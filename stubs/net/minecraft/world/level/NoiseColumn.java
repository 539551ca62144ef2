// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

/** A column of block states from minY up. */
public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        int i = y - minY;
        return i < 0 || i >= column.length ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : column[i];
    }
}
