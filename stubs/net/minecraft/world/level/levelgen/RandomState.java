// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen;

/** Seeded noise state of a level; vanilla's noise router is not rebuilt. */
public final class RandomState {
    private final long seed;

    private RandomState(long seed) {
        this.seed = seed;
    }

    public static RandomState create(long seed) { return new RandomState(seed); }

    public long seed() { return seed; }
}
