// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.biome;

/** Climate sampling; vanilla's climate noise is not rebuilt. */
public final class Climate {
    private Climate() {}

    /** Samples the climate at a position. */
    public static final class Sampler {
    }

    public static Sampler empty() { return new Sampler(); }
}
