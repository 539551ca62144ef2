// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level;

/** Structure starts of a level; the stand-in places no structure pieces. */
public class StructureManager {
}
