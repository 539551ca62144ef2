package dev.archipelago.world;

/** Seeded hashing and smooth 2D value noise shared by the layout, terrain and preview code. */
public final class Noise {

    private Noise() {}

    /** 64-bit finaliser: every output bit depends on every input bit. */
    public static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** Hash of a seed and two values; the order of {@code a} and {@code b} matters. */
    public static long hash(long seed, long a, long b) {
        long h = mix(seed + 0x9E3779B97F4A7C15L);
        h = mix(h ^ (a * 0xC2B2AE3D27D4EB4FL));
        return mix(h + b * 0x165667B19E3779F9L);
    }

    /** Maps a hash to a uniform value in {@code [0,1)}. */
    public static double unit(long h) {
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Cubic smoothstep, clamped to {@code [0,1]}. */
    public static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /**
     * Fractal value noise in {@code [0,1]}, centred on 0.5. {@code scale} is the feature size in
     * blocks; each further octave has double frequency and half weight.
     */
    public static double fbm(long seed, double x, double z, double scale, int octaves) {
        double f = 1.0 / Math.max(scale, 1e-3), w = 1, sum = 0, norm = 0;
        for (int o = 0; o < octaves; o++) {
            sum += w * value(seed + o * 0x632BE59BD9B4E019L, x * f, z * f);
            norm += w;
            f *= 2;
            w *= 0.5;
        }
        return norm == 0 ? 0.5 : sum / norm;
    }

    /** Lattice values in {@code [0,1)} blended with smoothstep weights. */
    private static double value(long seed, double x, double z) {
        double fx = Math.floor(x), fz = Math.floor(z);
        long ix = (long) fx, iz = (long) fz;
        double tx = smooth(x - fx), tz = smooth(z - fz);
        double a = unit(hash(seed, ix, iz)), b = unit(hash(seed, ix + 1, iz));
        double c = unit(hash(seed, ix, iz + 1)), d = unit(hash(seed, ix + 1, iz + 1));
        double top = a + (b - a) * tx, bottom = c + (d - c) * tx;
        return top + (bottom - top) * tz;
    }
}
