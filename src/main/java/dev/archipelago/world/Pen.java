package dev.archipelago.world;

import java.util.ArrayList;
import java.util.List;

/** Cubic Bezier spline math for pen-drawn point lists. */
final class Pen {
    private Pen() {}

    /** Handles per node as [inX, inZ, outX, outZ]; hd entries that are missing or not of length 4 get smooth handles. */
    static double[][] handles(int[] p, int[][] hd) {
        // n counts x,z pairs; a trailing odd value is ignored.
        int n = p.length / 2;
        double[][] out = new double[n][];
        for (int j = 0; j < n; j++) {
            int[] own = hd != null && j < hd.length ? hd[j] : null;
            // Explicit handles are offsets from the node, used as given and never length-limited.
            if (own != null && own.length == 4) { out[j] = new double[]{own[0], own[1], own[2], own[3]}; continue; }
            int a = Math.max(j - 1, 0), b = Math.min(j + 1, n - 1);
            // Half the neighbour difference is the tangent, and a third of that gives the Bezier
            // handle, hence /6.
            double tx = (p[2 * b] - p[2 * a]) / 6.0, tz = (p[2 * b + 1] - p[2 * a + 1]) / 6.0; // Catmull-Rom style tangent
            // At an end the difference spans one segment instead of two, so doubling gives the
            // matching tangent.
            if (j == 0 || j == n - 1) { tx *= 2; tz *= 2; } // implicit endpoint doubling
            double li = lim(p, n, j, j - 1), lo = lim(p, n, j, j + 1);
            // Coincident neighbours give a zero tangent, and t=1 avoids dividing by zero.
            double t = Math.hypot(tx, tz); if (t == 0) t = 1;
            double si = Math.min(1, li / t), so = Math.min(1, lo / t); // keep handles shorter than the neighbor distance / 2.2
            out[j] = new double[]{-tx * si, -tz * si, tx * so, tz * so};
        }
        return out;
    }

    private static double lim(int[] p, int n, int j, int k) {
        return k < 0 || k >= n ? Double.POSITIVE_INFINITY // no neighbor: no limit
            : Math.hypot(p[2 * k] - p[2 * j], p[2 * k + 1] - p[2 * j + 1]) / 2.2;
    }

    /** Point on segment j at t in [0, 1]. */
    static double[] point(int[] p, double[][] h, int j, double t) {
        double u = 1 - t;
        double x0 = p[2 * j], z0 = p[2 * j + 1], x3 = p[2 * j + 2], z3 = p[2 * j + 3];
        double x1 = x0 + h[j][2], z1 = z0 + h[j][3], x2 = x3 + h[j + 1][0], z2 = z3 + h[j + 1][1];
        return new double[]{u * u * u * x0 + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * x3,
                            u * u * u * z0 + 3 * u * u * t * z1 + 3 * u * t * t * z2 + t * t * t * z3};
    }

    /** Polyline approximation (about step units between samples) for geometric distance queries. */
    static double[][] polyline(int[] p, int[][] hd, double step) {
        int n = p.length / 2;
        double[][] h = handles(p, hd);
        List<double[]> pts = new ArrayList<>();
        for (int j = 0; j + 1 < n; j++) {
            // Handle lengths plus the chord bound the curve length from above, so samples are at
            // most about step apart.
            double len = Math.hypot(h[j][2], h[j][3]) + Math.hypot(h[j + 1][0], h[j + 1][1])
                       + Math.hypot(p[2 * j + 2] - p[2 * j], p[2 * j + 3] - p[2 * j + 1]);
            // At least 4 samples per segment, e.g. a length of 100 with step 10 gives 10.
            int steps = Math.max(4, (int) Math.ceil(len / step));
            for (int k = 0; k < steps; k++) pts.add(point(p, h, j, k / (double) steps));
        }
        // The loop never reaches t=1, so the last node is added here; needs at least one point.
        pts.add(new double[]{p[2 * n - 2], p[2 * n - 1]});
        return pts.toArray(new double[0][]);
    }
}
