// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.biome;

/** Biome lookup of a level during carving. */
public class BiomeManager {
}
