// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;

/** The fluid in a block, or none. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Block fluid;

    public FluidState(Block fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() { return fluid == null; }
}
