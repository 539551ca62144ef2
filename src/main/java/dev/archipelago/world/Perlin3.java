package dev.archipelago.world;

/** Seeded 3D gradient noise; immutable once built, so one instance is shared between threads. */
public final class Perlin3 {

    private static final int[][] GRAD = {
        {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
        {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

    private final int[] perm = new int[512];

    /** The salt selects an independent field for the same seed. */
    public Perlin3(long seed, int salt) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        long h = Noise.hash(seed, salt, 0x5EED);
        for (int i = 255; i > 0; i--) {
            h = Noise.mix(h + i);
            int j = (int) Math.floorMod(h, (long) (i + 1));
            int t = p[i]; p[i] = p[j]; p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    /** Signed noise averaging 0, within about {@code [-1,1]}. */
    public double noise(double x, double y, double z) {
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        int X = (int) ((long) fx & 255), Y = (int) ((long) fy & 255), Z = (int) ((long) fz & 255);
        x -= fx; y -= fy; z -= fz;
        double u = fade(x), v = fade(y), w = fade(z);
        int a = perm[X] + Y, aa = perm[a] + Z, ab = perm[a + 1] + Z;
        int b = perm[X + 1] + Y, ba = perm[b] + Z, bb = perm[b + 1] + Z;
        return lerp(w,
            lerp(v, lerp(u, grad(perm[aa], x, y, z), grad(perm[ba], x - 1, y, z)),
                    lerp(u, grad(perm[ab], x, y - 1, z), grad(perm[bb], x - 1, y - 1, z))),
            lerp(v, lerp(u, grad(perm[aa + 1], x, y, z - 1), grad(perm[ba + 1], x - 1, y, z - 1)),
                    lerp(u, grad(perm[ab + 1], x, y - 1, z - 1), grad(perm[bb + 1], x - 1, y - 1, z - 1))));
    }

    /** Two octaves, the second at double frequency and half weight, in the range of {@link #noise}. */
    public double fbm2(double x, double y, double z) {
        return (noise(x, y, z) + 0.5 * noise(x * 2, y * 2, z * 2)) / 1.5;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double grad(int h, double x, double y, double z) {
        int[] g = GRAD[h % 12];
        return g[0] * x + g[1] * y + g[2] * z;
    }
}
