package dev.archipelago.world;

import java.util.ArrayList;
import java.util.List;

/** Mountain peaks: generated spots on the main island plus hand-placed peaks from the paint lines. */
final class Peaks {
    private final ArchipelagoLayout L;

    Peaks(ArchipelagoLayout layout) { this.L = layout; }

    // [x, z, radius] && optional [x, z, radius, strength]; generated first, paint peaks replace or follow them.
    private volatile List<double[]> list;
    private volatile List<double[]> genOnly=List.of();
    private volatile Boolean manualPeaks; // whether any paint line is a peak
    private boolean generating;

    private List<double[]> list(ArchipelagoLayout.Island is) {
        List<double[]> g = list;
        if (g != null) return g;
        synchronized (this) {
            if (list != null) return list;
            // synchronized is re-entrant, so only the building thread reaches here; its empty
            // result is not cached.
            if (generating) return List.of(); // re-entrant call while the list is being built
            generating = true;
            try { return buildList(is); } finally { generating = false; }
        }
    }

    private List<double[]> buildList(ArchipelagoLayout.Island is) {
            // The peak count is clamped to 0..6.
            int want = Math.max(0, Math.min(6, L.s.x("peaks")));
            List<double[]> out = new ArrayList<>();
            ArchipelagoLayout.MainZones zz = L.start().zones;
            double mainR = is.radius;
            for (int k = 0; k < want; k++) {
                // Up to 80 tries per peak; if all fail that peak is dropped, so fewer than want
                // can result.
                for (int tr = 0; tr < 80; tr++) {
                    double ang = Noise.unit(Noise.hash(L.s.seed(), 451 + k, tr)) * Math.PI * 2;
                    // The sqrt spreads spots evenly over the disc of 0.9 main radius instead of
                    // bunching at the centre.
                    double rad = Math.sqrt(Noise.unit(Noise.hash(L.s.seed(), 461 + k, tr))) * 0.9 * mainR;
                    // The radius is 12% to 22% of the main radius, e.g. 60..110 for a main radius
                    // of 500.
                    double r = mainR * (0.12 + 0.10 * Noise.unit(Noise.hash(L.s.seed(), 471 + k, tr)));
                    double x = is.cx + Math.cos(ang) * rad, z = is.cz + Math.sin(ang) * rad;
                    if (L.mainDepth(is, x, z) < 4) continue; // needs a main depth of at least 4
                    boolean bad = false;
                    for (double[] v : zz.villages) if (Math.hypot(v[0] - x, v[1] - z) < r * 0.8 + 60) { bad = true; break; }
                    // Peaks may overlap until their centres are closer than 70% of the summed
                    // radii.
                    for (double[] o : out) if (Math.hypot(o[0] - x, o[1] - z) < (o[2] + r) * 0.7) { bad = true; break; }
                    double ux = x - (is.cx + zz.spawnOx), uz = z - (is.cz + zz.spawnOz), ul = Math.hypot(ux, uz);
                    // ul > 0.3 mainR is checked first, so the division by ul never sees zero.
                    if (ul > mainR * 0.3 && (ux * zz.spawnX + uz * zz.spawnZ) / ul > 0.8) bad = true; // keep out of the spawn direction
                    if (bad) continue;
                    out.add(new double[]{x, z, r});
                    break;
                }
            }
            // Counted before paint peaks are added, so only generated peaks can be replaced by
            // index.
            int genCount = out.size();
            List<double[]> go = new ArrayList<>();
            for (double[] e : out) go.add(e.clone()); // untouched copies of the generated peaks
            genOnly = go;
            for (String line : L.s.paint()) {
                if (!line.startsWith("peak;")) continue;
                Paint.Stroke st = Paint.Stroke.parse(line);
                if (st == null || st.p().length < 2) continue;
                // Painted peaks carry a 4th strength entry: radius clamped to 20..400 and strength
                // to 0.2..1.
                double[] e = {st.p()[0], st.p()[1], Math.max(20, Math.min(400, st.r())), Math.max(0.2, Math.min(1, st.s()))};
                // a is 1-based; any other a appends a new peak.
                if (st.a() >= 1 && st.a() <= genCount) out.set(st.a() - 1, e); // replaces generated peak a
                else out.add(e);
            }
            // list is written last, after genOnly, so a thread that sees list also sees genOnly.
            return list = out;
    }

    /** Generated peaks as [x, z, r], before paint replacements. */
    List<double[]> generated(ArchipelagoLayout.Island is) { list(is); return genOnly; }

    /** Peak mass in [0, 1]; 0 outside all peaks. */
    double mass(ArchipelagoLayout.Island is, double x, double z) {
        // Cached on first use; a racing thread computes the same value.
        if (manualPeaks == null) {
            boolean any = false;
            for (String line : L.s.paint()) if (line.startsWith("peak;")) { any = true; break; }
            manualPeaks = any;
        }
        // With peaks at 0, painted peaks still apply.
        if (L.s.x("peaks") <= 0 && !manualPeaks) return 0;
        double best = 0;
        for (double[] p : list(is)) {
            // For example, r=100 gives a reach of 140, while the mass is only non-zero within 130.
            double dx = x - p[0], dz = z - p[1], reach = p[2] * 1.4; // jitter can pull a bump out up to 0.3 r
            if (dx * dx + dz * dz > reach * reach) continue;
            double d = Math.hypot(dx, dz) + (Noise.fbm(is.seed + 98, x, z, 55, 2) - 0.5) * 2 * p[2] * 0.3; // organic bump edge
            // Generated peaks have full strength 1; painted ones are scaled by their strength.
            double m = p.length > 3
                ? Noise.smooth(Math.max(0, Math.min(1, 1 - d / p[2]))) * p[3]
                : Noise.smooth(Math.max(0, Math.min(1, 1 - d / p[2])));
            // Overlapping peaks take the highest mass and do not stack.
            if (m > best) best = m;
        }
        return best;
    }

    /** Height to add to ground level: mass shaped with its own ridge noise, steeper when relief_mode is on. */
    double height(ArchipelagoLayout.Island is, double x, double z, double m) {
        if (m <= 0) return 0;
        double ridge = 1 - Math.abs(2 * Noise.fbm(is.seed + 99, x, z, 60, 3) - 1); // 0..1 ridge lines
        // At m=1 the top is 90 here against 110 below; at m=0.5 about 15..28 here against 22..45.
        if (L.s.x("relief_mode") > 0) return Math.pow(m, 1.7) * (50 + 40 * ridge);
        return Math.pow(m, 1.3) * (55 + 55 * ridge);
    }
}
