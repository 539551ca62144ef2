/*
 * Builds and caches the main island's rivers, then uses them to reshape terrain height and report
 * water level. list() generates trunk courses with a seeded walk from an inland source out past
 * the shore, then applies painted strokes. net() copies those trunks wider and grows tributaries
 * that end on them. profile() turns a course into a water-surface height per point, first
 * computing a tributary's parent so the two meet at the junction. carve() picks one of three
 * shapings by river_mode, and waterLevel() reads the same profiles; both locate points through
 * near(), and results are memoized on the shared MainZones and on each River.
 */
package dev.archipelago.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Main-island river system: the generated trunks and tributaries, their water-surface profiles, and
 *  the terrain carve along them. Helper of {@link ArchipelagoLayout}. */
final class Rivers {
    /**
     * Only reference held; every cache lives on the layout's MainZones or on River objects, so
     * rebuilding the layout clears them.
     */
    private final ArchipelagoLayout L;
    Rivers(ArchipelagoLayout layout) { this.L = layout; }

    /** Nearest point on a river's centreline: {distance, channel half-width, segment index, fraction}. */
    private double[] near(ArchipelagoLayout.River rv, double x, double z, double wig) {
        double bestD = Double.MAX_VALUE, bestHw = 0, bi = 0, bt = 0;
        // Projects the point onto each segment with t clamped to 0..1, so points beyond an end
        // measure to that end point.
        for (int i = 0; i + 1 < rv.pts.length; i++) {
            double ax = rv.pts[i][0], az = rv.pts[i][1], vx = rv.pts[i + 1][0] - ax, vz = rv.pts[i + 1][1] - az;
            double t = Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / (vx * vx + vz * vz)));
            double d = Math.hypot(x - (ax + vx * t), z - (az + vz * t));
            if (d < bestD) {
                // Half-width is interpolated along the segment by the same t as the nearest point.
                bestD = d; bestHw = rv.hw[i] + (rv.hw[i + 1] - rv.hw[i]) * t; bi = i; bt = t;
            }
        }
        // Jitters the distance by (fbm − 0.5)·5.2·wig, so channel edges come out irregular; with
        // wig 0 the distance is exact.
        if (wig > 0) bestD += (Noise.fbm(L.start().big.seed + 92, x, z, 16.0, 2) - 0.5) * 2 * 2.6 * wig;
        // Segment index travels as a double; callers cast it back to int and pair it with index+1,
        // which always exists.
        return new double[]{bestD, bestHw, bi, bt};
    }

    /** A river's water-surface profile, non-increasing from source to mouth and kept below the ground,
     *  aligned to pts[i]; cached. Flags profBad when a tributary cannot meet its junction level. */
    double[] profile(ArchipelagoLayout.River rv) {
        double[] cached = rv.prof;
        if (cached != null) return cached;
        ArchipelagoLayout.Island is = L.start().big;
        int n = rv.pts.length;
        int[] ord = new int[n];
        // Only trunks may be flipped: if the first point lies at a smaller mainDepth than the
        // last, the order runs backwards so k=0 is the deeper, inland end. Tributaries are already
        // built source-first.
        boolean rev = rv.joinTo == null
            && L.mainDepth(is, rv.pts[0][0], rv.pts[0][1]) < L.mainDepth(is, rv.pts[n - 1][0], rv.pts[n - 1][1]);
        for (int i = 0; i < n; i++) ord[i] = rev ? (n - 1 - i) : i;       // k=0 = inland end (source)
        double[] g = new double[n], sl = new double[n], U = new double[n];
        // g holds ground heights and sl the cumulative course length, both in source-to-mouth
        // order.
        for (int k = 0; k < n; k++) g[k] = L.mainHeight(is, rv.pts[ord[k]][0], rv.pts[ord[k]][1], true);
        for (int k = 1; k < n; k++)
            sl[k] = sl[k - 1] + Math.hypot(rv.pts[ord[k]][0] - rv.pts[ord[k - 1]][0], rv.pts[ord[k]][1] - rv.pts[ord[k - 1]][1]);
        // Example: grounds 70, 68, 72 give U = 66, 66, 66; a later low spot pulls every following
        // cap down with it.
        for (int k = 0; k < n; k++) {                // cap: 2 below the lowest neighbouring ground, never rising downstream
            double lo = g[k];
            if (k > 0) lo = Math.min(lo, g[k - 1]);
            if (k + 1 < n) lo = Math.min(lo, g[k + 1]);
            U[k] = Math.max(ArchipelagoLayout.SEA, lo - 2.0);
            if (k > 0) U[k] = Math.min(U[k], U[k - 1]);
        }
        // Recursion reads the parent's profile at the junction point; the parent has no joinTo, so
        // recursion stops there.
        double wEnd = rv.joinTo != null ? profile(rv.joinTo)[rv.joinIdx] : 0;
        // Flags a tributary whose source ground minus 1 is under 1.5 above the junction water, or
        // whose cap at the junction end is more than 0.05 below it.
        final boolean bad = rv.joinTo != null && (Math.max(ArchipelagoLayout.SEA, g[0] - 1.0) < wEnd + 1.5 || U[n - 1] < wEnd - 0.05);
        double w0 = Math.max(ArchipelagoLayout.SEA, g[0] - 1.0);
        // Mouth target: a tributary ends at the junction level, though never above its source; a
        // trunk ends 1.5 below the mouth ground, at least SEA.
        final double w1 = rv.joinTo != null ? Math.min(w0, wEnd) : Math.max(ArchipelagoLayout.SEA, Math.min(w0, g[n - 1] - 1.5));
        // At least 1, so a zero-length course cannot divide by zero.
        double tot = Math.max(1, sl[n - 1]);
        double[] W = new double[n];
        // Example: w0 80, w1 64, a quarter of the way along gives 76, unless the ground cap U is
        // lower there.
        for (int k = 0; k < n; k++) W[k] = Math.min(U[k], w0 + (w1 - w0) * sl[k] / tot);   // linear fall along the course, capped
        W[0] = Math.min(W[0], w0);
        // Three (1,2,1)/4 passes; the clone keeps both end values untouched.
        for (int pass = 0; pass < 3; pass++) {       // smooth (1,2,1)/4, endpoints fixed
            double[] V = W.clone();
            for (int k = 1; k + 1 < n; k++) V[k] = 0.25 * W[k - 1] + 0.5 * W[k] + 0.25 * W[k + 1];
            W = V;
        }
        // Smoothing can lift a value over its cap, so this re-clamps to U+0.4, floors at SEA and
        // restores the non-increasing order.
        for (int k = 0; k < n; k++) { W[k] = Math.max(ArchipelagoLayout.SEA, Math.min(W[k], U[k] + 0.4)); if (k > 0) W[k] = Math.min(W[k], W[k - 1]); }
        // Keeps a tributary from dipping below the junction surface and pins its last point
        // exactly to it, so the two surfaces join without a step.
        if (rv.joinTo != null) { for (int k = 0; k < n; k++) W[k] = Math.max(W[k], wEnd); W[n - 1] = wEnd; }
        double[] w = new double[n];
        // Maps the source-first values back to pts order, so profile index i matches pts[i].
        for (int k = 0; k < n; k++) w[ord[k]] = W[k];
        rv.profBad = bad;
        rv.prof = w;
        return w;
    }

    /** Profile-seated river carve (river_mode 1): the bed sits just below the water surface, the banks
     *  ease back into the terrain, and the effect fades out where the ground stands far above the water. */
    private double carveSoft(double x, double z, double h) {
        // Wiggle setting is a percentage; 100 gives the full noise amplitudes.
        double wig = L.s.x("river_wiggle") / 100.0;
        for (ArchipelagoLayout.River rv : list()) {
            // Cheap bounding-box rejection with a 150-block margin before the per-segment search.
            if (x < rv.minX - 150 || x > rv.maxX + 150 || z < rv.minZ - 150 || z > rv.maxZ + 150) continue;
            double[] nr = near(rv, x, z, wig);
            double bestD = nr[0], bestHw = nr[1]; int bi = (int) nr[2];
            // 3 + 40 is the widest bank (3 + 2.5·16) beyond the channel; 24 more leaves room for
            // the distance jitter.
            if (bestD >= bestHw + 3.0 + 40.0 + 24.0) continue;
            double[] pw = profile(rv);
            // Water level at the nearest point, interpolated between the two profile values of its
            // segment.
            double W = pw[bi] + (pw[bi + 1] - pw[bi]) * nr[3];
            // rel is ground height above water; the bank widens 2.5 per block of it, capped at 16,
            // giving 3..43. Example: rel 6 gives a bank of 18.
            double rel = h - W, bed = W - 2.0, bank = 3.0 + 2.5 * Math.min(16, Math.max(0, rel));
            if (bestD >= bestHw + bank) continue;
            // Ground lower than W+1 is lifted toward W+1 fully at the channel edge, with the lift
            // fading to none at the bank's outer edge.
            double hh = h + Math.max(0, (W + 1) - h) * (1 - Noise.smooth(Math.max(0, Math.min(1, (bestD - bestHw) / bank))));   // raise low ground to a levee
            // Inside the channel, the inner 60% of the half-width sits at the bed (W−2) and rises
            // to W+0.5 at the edge; outside, W+0.5 eases into the levee height across the bank.
            double p = bestD <= bestHw
                ? bed + ((W + 0.5) - bed) * Noise.smooth(Math.max(0, Math.min(1, (bestD - 0.6 * bestHw) / (0.4 * bestHw)))) // bed ~W-2..W+0.5
                : (W + 0.5) + (hh - W - 0.5) * Noise.smooth(Math.max(0, Math.min(1, (bestD - bestHw) / bank)));          // bank ease
            // Full effect while the ground is up to 16 above the water, none from 26 up. Each
            // river works on the height already shaped by earlier ones.
            h += (Math.min(hh, p) - h) * (1 - Noise.smooth(Math.max(0, Math.min(1, (rel - 16) / 10))));  // fade out on high ground
        }
        return h;
    }

    /** Flat water level at a point — the profile rounded, at least 63 — or 0 outside any channel. */
    int waterLevel(double x, double z) {
        double wig = L.s.x("river_wiggle") / 100.0;
        int rw = 0;
        // Reads the network's rivers in mode 2, the plain list otherwise, so the reported water
        // matches the carve in use.
        for (ArchipelagoLayout.River rv : (L.s.x("river_mode") > 1 ? net() : list())) {
            if (x < rv.minX - 150 || x > rv.maxX + 150 || z < rv.minZ - 150 || z > rv.maxZ + 150) continue;
            double[] nr = near(rv, x, z, wig);
            if (nr[0] >= nr[1] + 3.0 + 40.0 + 24.0) continue;
            double[] pw = profile(rv);
            int bi = (int) nr[2];
            double W = pw[bi] + (pw[bi + 1] - pw[bi]) * nr[3];
            // Only the inner 90% of the half-width counts. Example: W 70.4 gives 70, W 64.2 gives
            // SEA; the highest across rivers wins, and 0 means no channel.
            if (nr[0] < 0.9 * nr[1]) rw = Math.max(rw, W > 64.5 ? (int) Math.round(W) : ArchipelagoLayout.SEA);
        }
        return rw;
    }

    /** River-network carve (river_mode 2): same shaping as {@link #carveSoft}, but the contributions of
     *  all rivers are combined — the deepest cut wins; otherwise the largest lift, unless inside a channel. */
    private double carveNet(double x, double z, double h) {
        // dmin collects the deepest cut, dpos the largest lift; both start at 0, so they only
        // record real cuts or lifts.
        double wig = L.s.x("river_wiggle") / 100.0, dmin = 0, dpos = 0; boolean inChan = false;
        for (ArchipelagoLayout.River rv : net()) {
            if (x < rv.minX - 150 || x > rv.maxX + 150 || z < rv.minZ - 150 || z > rv.maxZ + 150) continue;
            double[] nr = near(rv, x, z, wig);
            double bestD = nr[0], bestHw = nr[1]; int bi = (int) nr[2];
            if (bestD >= bestHw + 3.0 + 40.0 + 24.0) continue;
            double[] pw = profile(rv);
            double W = pw[bi] + (pw[bi + 1] - pw[bi]) * nr[3];
            double rel = h - W, bed = W - 2.0, bank = 3.0 + 2.5 * Math.min(16, Math.max(0, rel));
            if (bestD >= bestHw + bank) continue;
            double hh = h + Math.max(0, (W + 1) - h) * (1 - Noise.smooth(Math.max(0, Math.min(1, (bestD - bestHw) / bank))));
            double p = bestD <= bestHw
                ? bed + ((W + 0.5) - bed) * Noise.smooth(Math.max(0, Math.min(1, (bestD - 0.6 * bestHw) / (0.4 * bestHw))))
                : (W + 0.5) + (hh - W - 0.5) * Noise.smooth(Math.max(0, Math.min(1, (bestD - bestHw) / bank)));
            // Same delta as carveSoft, but every river measures against the unmodified h, so the
            // order of the rivers does not matter.
            double dl = (Math.min(hh, p) - h) * (1 - Noise.smooth(Math.max(0, Math.min(1, (rel - 16) / 10))));
            if (dl < dmin) dmin = dl;
            if (dl > dpos) dpos = dl;
            if (bestD <= bestHw) inChan = true;
        }
        // Example: deltas −3 and +1.5 give −3; deltas +1.5 and 0 with the point inside some
        // channel give 0.
        return h + (dmin < 0 ? dmin : (inChan ? 0 : dpos));
    }

    /** A river's point order starting at its inland end (memoized). */
    private int[] order(ArchipelagoLayout.River rv) {
        if (rv.ord != null) return rv.ord;
        ArchipelagoLayout.Island is = L.start().big;
        int n = rv.pts.length;
        int[] ord = new int[n];
        // Same source-first rule as profile(), but kept separately on rv.ord.
        boolean rev = rv.joinTo == null
            && L.mainDepth(is, rv.pts[0][0], rv.pts[0][1]) < L.mainDepth(is, rv.pts[n - 1][0], rv.pts[n - 1][1]);
        for (int i = 0; i < n; i++) ord[i] = rev ? (n - 1 - i) : i;
        return rv.ord = ord;
    }

    /** The seeded river network (river_mode ≥ 2): the base rivers, widened with island size, plus
     *  tributaries that join them; memoized. */
    List<ArchipelagoLayout.River> net() {
        ArchipelagoLayout.MainZones zz = L.start().zones;
        List<ArchipelagoLayout.River> r = zz.net;
        // Double-checked build under the zones' lock, so concurrent callers share one network.
        if (r == null) synchronized (zz) { if ((r = zz.net) == null) r = zz.net = buildNet(zz); }
        return r;
    }

    private List<ArchipelagoLayout.River> buildNet(ArchipelagoLayout.MainZones zz) {
        List<ArchipelagoLayout.River> trunks = list();
        ArchipelagoLayout.Island is = L.start().big;
        double wig = L.s.x("river_wiggle") / 100.0;
        // Width factor 1.2·(1 + 0.5·log2(size/1000)), never below 1.2. Example: size 4000 gives
        // 2.4.
        double sc = 1.2 * (1 + 0.5 * (Math.log(Math.max(1, L.s.mainSize() / 1000.0)) / Math.log(2)));
        List<ArchipelagoLayout.River> net = new ArrayList<>();
        for (ArchipelagoLayout.River r : trunks) {       // base trunks scaled (list() copies stay intact)
            double[] hw = new double[r.hw.length];
            for (int k = 0; k < hw.length; k++) hw[k] = r.hw[k] * sc;
            // Shares the trunk's points but owns a scaled width array, so widening below junctions
            // never touches the list() rivers.
            net.add(new ArchipelagoLayout.River(r.pts, hw));
        }
        // Fixed seed makes the network the same on every build for a given world seed.
        Random rnd = new Random(Noise.hash(L.s.seed(), 31L, 9L));
        // Tributary attempts per trunk: size 1200 gives 2, and 3600 or more reaches the cap of 4.
        int per = Math.min(4, 1 + L.s.mainSize() / 1200);
        // Holds trunks and accepted tributaries; new courses test their spacing against all of
        // them.
        List<ArchipelagoLayout.River> list = new ArrayList<>(net);
        for (int t = 0; t < net.size(); t++) {
            ArchipelagoLayout.River T = net.get(t);
            int[] ord = order(T); int m = ord.length;
            List<Integer> joins = new ArrayList<>();
            // Trunks under 14 points get no tributaries.
            if (m < 14) continue;
            for (int q = 0; q < per; q++) {
                ArchipelagoLayout.River found = null;
                for (int attempt = 0; attempt < 40 && found == null; attempt++) {
                    // Junction falls in the middle stretch, 25%..80% of the downstream order.
                    // Example: m 20 gives j in 5..15.
                    int lo = (int) Math.floor(0.25 * m), hi = (int) Math.floor(0.80 * m);
                    int j = lo + (int) Math.floor(rnd.nextDouble() * (hi - lo));
                    double side = rnd.nextDouble() < 0.5 ? -1 : 1;
                    double off = side * (0.7 + 0.5 * rnd.nextDouble());
                    double ph = rnd.nextDouble() * 6.28;
                    int steps = 18 + (int) Math.floor(rnd.nextDouble() * 17);
                    boolean near = false; for (int o : joins) if (Math.abs(o - j) < 7) near = true;
                    // Needs j ≥ 5 because the heading reads the point 4 upstream, and 7 points of
                    // spacing between junctions on one trunk.
                    if (j < 5 || near) continue;
                    double[] J = T.pts[ord[j]], Up = T.pts[ord[j - 4]];
                    // Heading points upstream along the trunk; the 0.7..1.2 radian side offset
                    // then angles the tributary away from it.
                    double a0 = Math.atan2(Up[1] - J[1], Up[0] - J[0]);
                    List<double[]> pts = new ArrayList<>(); pts.add(new double[]{J[0], J[1]});
                    double x = J[0], z = J[1]; boolean bad = false, spring = false;
                    for (int k = 1; k <= steps && !bad && !spring; k++) {
                        // Side offset shrinks to 55% by step 14, and a 0.5-radian sine adds
                        // meanders.
                        double hd = a0 + off * (1 - 0.45 * Math.min(1, k / 14.0)) + 0.5 * Math.sin(k * 0.45 + ph);
                        if (wig > 0) hd += (Noise.fbm(is.seed + 95, x, z, 140.0, 2) - 0.5) * 2 * 0.9 * wig;
                        x += Math.cos(hd) * 24; z += Math.sin(hd) * 24;
                        // Any step rejects the whole attempt: near the shore, inside a village's
                        // plains radius plus 25, or later near a river.
                        if (L.mainDepth(is, x, z) < 30) { bad = true; break; }           // too close to the shore
                        for (double[] v : zz.villages) if (Math.hypot(x - v[0], z - v[1]) < zz.plainsR + 25) bad = true;
                        // Skipped for the first 5 steps, since the walk starts on its own trunk;
                        // after that it must stay 42 from that trunk and 60 from any other river.
                        if (k >= 6) for (ArchipelagoLayout.River o : list) {
                            if (bad) break;
                            double lim = o == T ? 42 : 60;
                            for (double[] p : o.pts) if (Math.hypot(x - p[0], z - p[1]) < lim) { bad = true; break; }
                        }
                        if (bad) break;
                        pts.add(new double[]{x, z});
                        // High mountain ends the walk as a spring from step 10 on, keeping that
                        // point; earlier, it rejects the attempt.
                        if (L.mountainMass(is, x, z) > 0.7) { if (k >= 10) spring = true; else bad = true; }
                    }
                    if (bad || pts.size() < 12) continue;
                    Collections.reverse(pts);                     // head = source, tail = junction
                    // Half-width runs from 0.4·tip at the source to tip at the junction, at least
                    // 3. Example: tip 10 gives 4 at the source.
                    double tip = 0.85 * T.hw[ord[j]];
                    double[][] arr = pts.toArray(new double[0][]);
                    double[] hw = new double[arr.length];
                    for (int k = 0; k < arr.length; k++) {
                        hw[k] = tip * (0.4 + 0.6 * k / (arr.length - 1));
                        if (wig > 0) hw[k] *= Math.max(0.6, Math.min(1.5, 1 + (Noise.fbm(is.seed + 93, arr[k][0], arr[k][1], 70.0, 2) - 0.5) * 2 * 0.35 * wig));
                        hw[k] = Math.max(3, hw[k]);
                    }
                    ArchipelagoLayout.River rv = new ArchipelagoLayout.River(arr, hw);
                    // Set before profile() so the water surface is pinned to the trunk's level at
                    // this point.
                    rv.joinTo = T; rv.joinIdx = ord[j];
                    double[] pw = profile(rv);
                    if (rv.profBad) continue;
                    boolean steep = false;   // reject if the ground stands more than 12 above the water anywhere
                    // Ground more than 12 above the computed water anywhere rejects the course.
                    for (int k = 0; k < arr.length && !steep; k++) if (L.mainHeight(is, arr[k][0], arr[k][1], true) - pw[k] > 12) steep = true;
                    if (steep) continue;
                    found = rv; joins.add(j);
                    // Widening ramps from ×1 at the junction to ×1.45 five points downstream;
                    // several junctions on one trunk compound.
                    for (int i = j; i < m; i++)              // trunk soft-widens below the junction
                        T.hw[ord[i]] *= 1 + 0.45 * Noise.smooth(Math.max(0, Math.min(1, (i - j) / 5.0)));
                    T.prof = null;                // hw changed: recompute the profile
                }
                // Trunks themselves are already in list; only accepted tributaries are added here.
                if (found != null) list.add(found);
            }
        }
        return list;
    }

    /** River carve by river_mode: 2 = network, 1 = profile-seated; 0 cuts a fixed-depth channel with a
     *  bed around 58..60 and banks easing back into the terrain. */
    double carve(ArchipelagoLayout.MainZones zz, double x, double z, double h) {
        if (L.s.x("river_mode") > 1) return carveNet(x, z, h);
        if (L.s.x("river_mode") > 0) return carveSoft(x, z, h);
        List<ArchipelagoLayout.River> rivers = list();
        double wig = L.s.x("river_wiggle") / 100.0;
        for (ArchipelagoLayout.River rv : rivers) {
            if (x < rv.minX - 150 || x > rv.maxX + 150 || z < rv.minZ - 150 || z > rv.maxZ + 150) continue;
            // Same nearest-segment search as near(), inlined, without index or fraction.
            double bestD = Double.MAX_VALUE, bestHw = 0;
            for (int i = 0; i + 1 < rv.pts.length; i++) {
                double ax = rv.pts[i][0], az = rv.pts[i][1], vx = rv.pts[i + 1][0] - ax, vz = rv.pts[i + 1][1] - az;
                double t = Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / (vx * vx + vz * vz)));
                double d = Math.hypot(x - (ax + vx * t), z - (az + vz * t));
                if (d < bestD) { bestD = d; bestHw = rv.hw[i] + (rv.hw[i + 1] - rv.hw[i]) * t; }
            }
            // Bank widens 0.9 per block of ground above SEA, from a base of 8.
            double bank = 8.0 + 0.9 * Math.max(0, h - ArchipelagoLayout.SEA);
            if (wig > 0) bestD += (Noise.fbm(L.start().big.seed + 92, x, z, 16.0, 2) - 0.5) * 2 * 2.6 * wig;  // irregular bank
            if (bestD >= bestHw + bank) continue;
            // Example: halfway from centreline to edge gives a base of 59; Math.max(1, …) guards a
            // zero half-width.
            double channel = 60.0 - 2.0 * (1.0 - Math.min(1, bestD / Math.max(1, bestHw)));   // river-bed base
            double c = Math.max(0.0, Math.min(1.0, (bestD - bestHw) / bank));
            // Only lowers terrain; each river cuts into the result of the previous one.
            h = Math.min(h, channel + (h - channel) * Noise.smooth(c));   // bed ~58..60
        }
        return h;
    }

    /** The main island's rivers: the generated ones with the painted ones applied; memoized. */
    List<ArchipelagoLayout.River> list() {
        ArchipelagoLayout.MainZones zz = L.start().zones;
        List<ArchipelagoLayout.River> r = zz.rivers;
        if (r == null) synchronized (zz) {
            // Painted strokes are applied once, on top of the generated set, inside the same
            // locked build.
            if ((r = zz.rivers) == null) r = zz.rivers = withManual(buildRivers(zz));
        }
        return r;
    }

    /** Applies the `river;` paint strokes: a stroke whose number names an existing river replaces it,
     *  any other is added. */
    private List<ArchipelagoLayout.River> withManual(List<ArchipelagoLayout.River> generated) {
        // Copies the generated list, so replacing an entry leaves the list buildRivers returned
        // unchanged.
        List<ArchipelagoLayout.River> out = new ArrayList<>(generated);
        for (String line : L.s.paint()) {
            if (!line.startsWith("river;")) continue;
            Paint.Stroke st = Paint.Stroke.parse(line);
            // Strokes that fail to parse or carry fewer than 4 point values are ignored.
            if (st != null && st.p().length >= 4) {
                ArchipelagoLayout.River rv = manual(st);
                int g = st.a();
                // Stroke number is 1-based. Example: with 3 rivers, number 2 replaces the second,
                // while 0 or 7 appends; later strokes see the grown list.
                if (g >= 1 && g <= out.size()) out.set(g - 1, rv); else out.add(rv);
            }
        }
        return out;
    }

    /** A painted river as a River: width tapered 0.45→1.35 from source to mouth like the generator,
     *  with no wiggle. */
    static ArchipelagoLayout.River manual(Paint.Stroke st) {
        double[][] arr = Pen.polyline(st.p(), st.hd(), 10.0);
        // Stroke width is clamped to 4..80 before tapering.
        double w = Math.max(4, Math.min(80, st.r()));
        double[] hw = new double[arr.length];
        // Example: width 20 gives half-width 4.5 at the source and 13.5 at the end.
        for (int k = 0; k < arr.length; k++) hw[k] = 0.5 * w * (0.45 + 0.9 * k / (arr.length - 1));
        return new ArchipelagoLayout.River(arr, hw);
    }

    private List<ArchipelagoLayout.River> buildRivers(ArchipelagoLayout.MainZones zz) {
        List<ArchipelagoLayout.River> out = new ArrayList<>();
        // Requested count, capped by what the island size allows and never negative.
        int n = Math.max(0, Math.min(ArchipelagoLayout.riverCap(L.s.mainSize()), L.s.rivers()));
        if (n == 0) return out;
        ArchipelagoLayout.Island is = L.start().big;
        Random rnd = new Random(Noise.hash(L.s.seed(), 31, 5));
        double w = Math.max(2, L.s.riverWidth());
        double wig = L.s.x("river_wiggle") / 100.0;
        // Sources: big parts only (≥ 80 blocks). Without any, the largest part serves.
        List<double[]> parts = new ArrayList<>();
        // Part entries are offsets from the island centre plus a radius; no parts means the whole
        // island acts as one.
        if (zz.parts == null) parts.add(new double[]{0, 0, is.radius});
        else for (double[] part : zz.parts) if (part[2] >= 80) parts.add(part);
        if (parts.isEmpty()) {
            double[] biggest = null;
            if (zz.parts != null) for (double[] part : zz.parts) if (biggest == null || part[2] > biggest[2]) biggest = part;
            parts.add(biggest != null ? biggest : new double[]{0, 0, is.radius});
        }
        // Rivers are dealt to parts in turn.
        for (int i = 0; i < n; i++) {
            double[] part = parts.get(i % parts.size());
            double pcx = is.cx + part[0], pcz = is.cz + part[1], pr = part[2];
            ArchipelagoLayout.River found = null;
            for (int attempt = 0; attempt < 60 && found == null; attempt++) {
            // Each part's rivers share the circle: angle = (round + random fraction) · 2π /
            // rivers-per-part. Example: 3 rivers, one part: river 1 starts in [2π/3, 4π/3). Each
            // retry turns 0.41 rad further.
            double th = ((i / parts.size()) + rnd.nextDouble()) * Math.PI * 2 / Math.max(1, (n + parts.size() - 1) / parts.size()) + attempt * 0.41;
            double ux = Math.cos(th), uz = Math.sin(th), sx = Double.NaN, sz = 0;
            // Walks in from 1.32·radius in 12-block steps to 0.25·radius, taking the first point
            // over 20 deep with some mountain mass.
            for (double rad = pr * 1.32; rad > 0.25 * pr; rad -= 12) {   // from the rim inward: first mountainy point
                double x = pcx + ux * rad, z = pcz + uz * rad;
                if (L.mainDepth(is, x, z) > 20 && L.mountainMass(is, x, z) > 0.12) { sx = x; sz = z; break; }
            }
            if (Double.isNaN(sx)) { sx = pcx + ux * 0.3 * pr; sz = pcz + uz * 0.3 * pr;
                if (L.mainDepth(is, sx, sz) < 20) continue; }   // fallback point too near the shore: try another heading
            List<double[]> pts = new ArrayList<>(); double x = sx, z = sz, ph = rnd.nextDouble() * 6.28; boolean reached = false;
            // Up to 90 steps of 24 blocks; a course that never reaches the shore is discarded.
            for (int k = 0; k < 90 && !reached; k++) {
                pts.add(new double[]{x, z});
                double hd = th + 0.75 * Math.sin(k * 0.4 + ph);   // long lazy meanders — a river winds, it doesn't beeline
                if (wig > 0) hd += (Noise.fbm(is.seed + 91, x, z, 140.0, 2) - 0.5) * 2 * 1.1 * wig;   // noise winding, off at wig 0
                x += Math.cos(hd) * 24; z += Math.sin(hd) * 24;
                // Once under depth 2, adds this point and one 30 farther out, so the channel runs
                // on into the sea.
                if (L.mainDepth(is, x, z) < 2) { pts.add(new double[]{x, z}); pts.add(new double[]{x + Math.cos(hd) * 30, z + Math.sin(hd) * 30}); reached = true; }
            }
            if (!reached || pts.size() < 8) continue;
            // Reject courses through high mountains, villages, or too close to an earlier river.
            boolean ok = true;
            // Starts at point 2, so the source and first step may lie in the mountains.
            for (int k = 2; k < pts.size() && ok; k++) {
                double[] pt = pts.get(k);
                if (L.mountainMass(is, pt[0], pt[1]) > 0.7) ok = false;
                for (double[] v : zz.villages) if (Math.hypot(pt[0] - v[0], pt[1] - v[1]) < zz.plainsR + 25) ok = false;
                for (ArchipelagoLayout.River o : out) for (double[] q : o.pts) if (Math.hypot(pt[0] - q[0], pt[1] - q[1]) < 70) ok = false;
            }
            if (!ok) continue;
            double[][] arr = pts.toArray(new double[0][]);
            double[] hw = new double[arr.length];
            for (int k = 0; k < arr.length; k++) {
                // Half-width tapers from 0.225·w at the source to 0.675·w at the mouth.
                hw[k] = 0.5 * w * (0.45 + 0.9 * k / (arr.length - 1));
                if (wig > 0) hw[k] *= Math.max(0.6, Math.min(1.5,   // width noise, clamped to 0.6..1.5
                    1 + (Noise.fbm(is.seed + 93, arr[k][0], arr[k][1], 70.0, 2) - 0.5) * 2 * 0.35 * wig));
            }
            found = new ArchipelagoLayout.River(arr, hw);
            }
            if (found != null) out.add(found);
        }
        return out;
    }
}
