// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block;

/** A vegetation block kind; vanilla's features place it, which the stand-in does not run. */
public class BambooStalkBlock extends Block {
    public BambooStalkBlock() {
        super(false);
    }
}
