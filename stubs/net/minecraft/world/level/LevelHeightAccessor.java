// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level;

/** The vertical extent of a level or chunk. */
public interface LevelHeightAccessor {
    int getMinBuildHeight();

    int getHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
}
