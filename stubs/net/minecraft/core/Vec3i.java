// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.core;

/** Integer x, y, z. */
public class Vec3i {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    protected int x, y, z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
