// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.blending;

/** Blending with old-world chunks; the stand-in has none. */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    public static Blender empty() { return EMPTY; }
}
