// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level;

/** A level as world generation sees it. */
public interface WorldGenLevel extends LevelAccessor {
    long getSeed();
}
