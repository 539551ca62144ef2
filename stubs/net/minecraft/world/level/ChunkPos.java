// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level;

/** A chunk's x and z. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMiddleBlockX() { return (x << 4) + 7; }

    public int getMiddleBlockZ() { return (z << 4) + 7; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * Unlike Minecraft's own x/z hash formula, this stub hashes the packed long, so hash values
     * differ.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
