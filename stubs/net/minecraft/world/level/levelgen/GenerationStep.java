// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen;

/** Steps of world generation. */
public final class GenerationStep {
    private GenerationStep() {}

    public enum Carving { AIR, LIQUID }
}
