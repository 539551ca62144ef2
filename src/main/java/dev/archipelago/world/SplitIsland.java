package dev.archipelago.world;

import java.util.Random;

// The "defrag": the main island fractured into N parts around one jagged junction,
// separated by channels, each part optionally reshaped by its own feature.
final class SplitIsland {
    private static final double TAU = 2 * Math.PI;

    private final ArchipelagoLayout L;

    SplitIsland(ArchipelagoLayout layout) {
        this.L = layout;
    }

    // Builds the defrag: N sectors around a junction, split by bent (and optionally curved)
    // channel rays. Each part gets a feature: 0 none, 1 stretch, 2 bay, 3 hole (lake).
    // Features that eat too much of a part's land are dropped again.
    ArchipelagoLayout.Defrag buildDefrag(ArchipelagoLayout.Island big, double mainR, double aMain) {
        ArchipelagoLayout.Defrag d = new ArchipelagoLayout.Defrag();
        d.n = Math.max(2, Math.min(5, L.s.x("split_count"))); // number of parts, clamped to 2..5
        d.R = mainR;
        d.g = Math.min(L.strait(), 0.45 * mainR);
        // sector widths partition the full ring
        double[] width = new double[d.n];
        double sum = 0.0;
        for (int i = 0; i < d.n; i++) {
            width[i] = Math.max(20, Math.min(150, L.s.x("size_" + (i + 1))));
            sum += width[i];
        }
        // Widths become radians summing to TAU. Example: sizes 100 and 50 give 4.19 and 2.09.
        for (int i = 0; i < d.n; i++) width[i] = TAU * width[i] / sum;
        // Sector 0 is centred opposite aMain, turned by split_angle; phi[0] is its leading ray.
        double bis0 = aMain + Math.PI + Math.toRadians(L.s.x("split_angle"));
        d.phi[0] = bis0 - width[0] / 2.0;
        // Each ray follows the previous by that sector's width, so phi[n-1] + width[n-1] = phi[0]
        // + TAU.
        for (int i = 1; i < d.n; i++) d.phi[i] = d.phi[i - 1] + width[i - 1];
        System.arraycopy(d.phi, 0, d.phi0, 0, d.phi.length); // remember the unrotated ray angles
        // Four draws per ray, in ray order; reordering them changes every bend for the same seed.
        Random rnd = new Random(Noise.hash(L.s.seed(), 5L, 11L));
        // per-ray sliders: chan_rot rotates the ray (clamped to 45% of the narrower
        // neighbouring sector), chan_ca/chan_cb bend it along a cubic curve (clamped to
        // 40% of that sector), chan_w adds extra channel width.
        for (int i = 0; i < d.n; i++) {
            // Ray i lies between sectors i-1 and i. Two neighbours turning toward each other use
            // at most 90% of their shared sector.
            double room = Math.toDegrees(0.45 * Math.min(width[i], width[(i + d.n - 1) % d.n]));
            d.phi[i] += Math.toRadians(Math.max(-room, Math.min(room, L.s.x("chan_rot_" + (i + 1)))));
            double lim = 0.4 * Math.min(width[i], width[(i + d.n - 1) % d.n]);
            d.ca[i] = Math.max(-lim, Math.min(lim, Math.toRadians(L.s.x("chan_ca_" + (i + 1)))));
            d.cb[i] = Math.max(-lim, Math.min(lim, Math.toRadians(L.s.x("chan_cb_" + (i + 1)))));
            // Halved to a per-side extra; the lower bound keeps g/2 + ex at least 0.2·g.
            d.ex[i] = Math.max(-0.6 * d.g, Math.min(400, L.s.x("chan_w_" + (i + 1)))) / 2.0;
        }
        // per-ray sinusoidal bends, derived deterministically from the seed
        for (int i = 0; i < d.n; i++) {
            double room = 0.3 * Math.min(width[i], width[(i + d.n - 1) % d.n]); // bend limited by the narrower neighbouring sector
            // Amplitude in radians: at most 0.28, scaled by 0.6 to 1.0, with a random sign.
            d.bendA[i] = Math.min(0.28, room) * (0.6 + 0.4 * rnd.nextDouble()) * (rnd.nextBoolean() ? 1 : -1);
            d.bendL[i] = mainR * (0.35 + 0.3 * rnd.nextDouble());
            d.bendD[i] = rnd.nextDouble() * TAU;
        }
        // junction: a fixed offset from the centre plus clamped slider offsets,
        // then per-part bisectors, features and axes
        double ja = aMain + 1.0;
        double lim = 0.33 * mainR;
        d.jx = Math.cos(ja) * 0.1 * mainR + Math.max(-lim, Math.min(lim, L.s.x("jct_dx")));
        d.jz = Math.sin(ja) * 0.1 * mainR + Math.max(-lim, Math.min(lim, L.s.x("jct_dz")));
        for (int k = 0; k < d.n; k++) {
            // Measured at half radius because bends move the rays; adding TAU when ray k+1 has
            // wrapped keeps the bisector inside sector k.
            double a0 = rayAngle(d, k, 0.5 * mainR), a1 = rayAngle(d, (k + 1) % d.n, 0.5 * mainR);
            if (a1 <= a0) a1 += TAU;
            d.bis[k] = (a0 + a1) / 2.0;
            // pshape_k: 0 none, 1 stretch, 2 bay, 3 hole; the feature axis is the
            // bisector rotated by rot_k. A bay is a circular bite placed along that axis,
            // sized and pushed inward by bay_depth.
            d.shape[k] = Math.max(0, Math.min(3, L.s.x("pshape_" + (k + 1))));
            double dir = d.bis[k] + Math.toRadians(L.s.x("rot_" + (k + 1)));
            d.axis[k] = dir;
            if (d.shape[k] == 2) {
                double p = Math.max(10, Math.min(100, L.s.x("bay_depth"))) / 100.0;
                // The bite's near edge sits at inner from the junction along the axis, its centre
                // at R(1.456 − 1.236p). Example p = 0.5: inner 0.178R, radius 0.66R, centre
                // 0.838R. At p = 1 inner is −0.8R and the bite covers the junction.
                double inner = mainR * (1.156 - 1.956 * p);
                double radius = mainR * (0.30 + 0.72 * p);
                d.bayR[k] = radius;
                d.bayX[k] = d.jx + Math.cos(dir) * (inner + radius);
                d.bayZ[k] = d.jz + Math.sin(dir) * (inner + radius);
            }
        }
        // holes: a lake at the part's plain centroid, if that point lies in the part and
        // is at least 30 deep; its radius is half that depth
        double[][] plain = defragStats(big, d, true);
        for (int k = 0; k < d.n; k++) {
            if (d.shape[k] != 3) continue;
            double hx = plain[k][0], hz = plain[k][1];
            if (partAt(big, d, hx, hz) != k) continue;         // centroid outside the part → no lake
            double depth = defragDepth(big, d, hx, hz, 0.0, true);
            if (depth < 30.0) continue;                        // too shallow → skip the lake
            d.holeX[k] = hx; d.holeZ[k] = hz;
            d.holeR[k] = depth * 0.5;
        }
        // guard: if the shaped part's equivalent radius falls below 40% of its plain one,
        // drop that part's feature
        double[][] full = defragStats(big, d, false);
        for (int k = 0; k < d.n; k++) {
            if (d.shape[k] != 0 && full[k][2] < 0.4 * plain[k][2]) { d.shape[k] = 0; d.holeR[k] = 0.0; }
        }
        return d;
    }


    static double angDiff(double a, double b) {
        // % keeps the sign, so x is in (-TAU, TAU); the two steps bring it into (-π, π]. Example:
        // angDiff(0.1, 6.2) gives -6.1 + TAU ≈ 0.18.
        double x = (a - b) % TAU;
        if (x > Math.PI) x -= TAU;
        if (x <= -Math.PI) x += TAU;
        return x;
    }

    // ── The defrag field model ──────────────────────────────────────── //

    // one jagged ray: phi + sinusoidal swell + optional cubic curve
    // (ca = cb = 0 → no curve term in the angle or the slope)
    static double rayAngle(ArchipelagoLayout.Defrag d, int j, double r) {
        return d.phi[j] + d.bendA[j] * Math.sin(r / d.bendL[j] + d.bendD[j]) + curve(d, j, r);
    }

    static double raySlope(ArchipelagoLayout.Defrag d, int j, double r) {
        // Must stay the exact r-derivative of rayAngle, swell and curve together, since
        // channelDist uses it for the bend correction.
        return d.bendA[j] * Math.cos(r / d.bendL[j] + d.bendD[j]) / d.bendL[j] + curveSlope(d, j, r);
    }

    // signed cubic deviation: ca·3t(1-t)² + cb·3t²(1-t), t = r/(1.25R) clamped to [0,1];
    // zero at both ends
    static double curve(ArchipelagoLayout.Defrag d, int j, double r) {
        if (d.ca[j] == 0.0 && d.cb[j] == 0.0) return 0.0;
        // Past t = 1 the clamp holds the curve at 0, so beyond 1.25R a ray is only phi plus its
        // swell.
        double t = Math.max(0.0, Math.min(1.0, r / (1.25 * d.R)));
        return d.ca[j] * 3 * t * (1 - t) * (1 - t) + d.cb[j] * 3 * t * t * (1 - t);
    }

    static double curveSlope(ArchipelagoLayout.Defrag d, int j, double r) {
        if ((d.ca[j] == 0.0 && d.cb[j] == 0.0) || r >= 1.25 * d.R) return 0.0; // clamped region is flat
        double T = 1.25 * d.R, t = Math.max(0.0, r / T);
        // The derivatives of 3t(1-t)² and 3t²(1-t) are 3(1-t)(1-3t) and 3t(2-3t); dividing by T is
        // the chain rule for t = r/T.
        return (d.ca[j] * 3 * (1 - t) * (1 - 3 * t) + d.cb[j] * 3 * t * (2 - 3 * t)) / T;
    }

    // which sector a junction-relative angle at radius r belongs to: the ray it lies
    // nearest past, counter-clockwise
    static int sectorOf(ArchipelagoLayout.Defrag d, double theta, double r) {
        int best = 0;
        double bestRel = 1e9;
        for (int j = 0; j < d.n; j++) {
            // Java's % keeps the dividend's sign, so the +TAU and second % bring rel into [0,
            // TAU). The smallest rel is the ray theta lies just past, so sector k spans ray k to
            // ray k+1.
            double rel = ((theta - rayAngle(d, j, r)) % TAU + TAU) % TAU;
            if (rel < bestRel) { bestRel = rel; best = j; }
        }
        return best;
    }

    // distance to the nearest ray less that ray's extra half-width, capped at r
    static double channelDist(ArchipelagoLayout.Defrag d, double theta, double r) {
        // Starting at r, the distance to the junction, bounds the result where all channels meet.
        double best = r;
        for (int j = 0; j < d.n; j++) {
            double diff = Math.abs(angDiff(theta, rayAngle(d, j, r)));
            // A ray is a half-line from the junction; past 90° its nearest point is the junction
            // itself, which the cap at r already covers.
            if (diff >= Math.PI / 2) continue;
            double slope = r * raySlope(d, j, r);
            // r·sin(diff) is the perpendicular distance to a straight ray. Dividing by sqrt(1 +
            // slope²), with slope = r·dφ/dr, corrects it for a bent ray crossing the radius at an
            // angle. Subtracting ex widens that ray's channel.
            best = Math.min(best, r * Math.sin(diff) / Math.sqrt(1 + slope * slope) - d.ex[j]);
        }
        return best;
    }

    // one part's land depth: the island's own shape, reshaped by the part's feature
    // (0 none, 1 stretch, 2 bay, 3 hole). plain = ignore the feature.
    double defragBase(ArchipelagoLayout.Island is, ArchipelagoLayout.Defrag d, int k, double dx, double dz, double n, boolean plain) {
        double nat = is.shapeRadius(dx, dz) - Math.hypot(dx, dz) - n;
        if (plain) return nat;
        switch (d.shape[k]) {
            case 1: { // STRETCH: sample the shape squashed by 1.6 along the part's axis
                double c = Math.cos(d.axis[k]), sn = Math.sin(d.axis[k]);
                // A point 160 out along the axis samples the shape at 100, so land reaches 1.6×
                // farther along the axis and 1/1.6 as far across it.
                double ex = (dx * c + dz * sn) / ArchipelagoLayout.DEFRAG_STRETCH, ez = (-dx * sn + dz * c) * ArchipelagoLayout.DEFRAG_STRETCH;
                return is.shapeRadius(ex, ez) - Math.hypot(ex, ez) - n;
            }
            case 2: // BAY: a circular bite of radius bayR
                return Math.min(nat, Math.hypot(dx - d.bayX[k], dz - d.bayZ[k]) + n - d.bayR[k]);
            case 3: // HOLE: cut a lake out of the land
                // holeR 0 means no lake: never placed, or dropped by the guard.
                return d.holeR[k] > 0.0 ? Math.min(nat, Math.hypot(dx - d.holeX[k], dz - d.holeZ[k]) - d.holeR[k]) : nat;
            default: return nat;
        }
    }

    // the field: signed depth of a point (>0 land, <=0 water) — the owning part's land
    // depth, cut by the channels
    double defragDepth(ArchipelagoLayout.Island is, ArchipelagoLayout.Defrag d, double dx, double dz, double n, boolean plain) {
        // The warp moves only the sector and channel lookup; defragBase still samples the unwarped
        // point.
        double[] w = chanWarp(is, dx, dz);
        double px = w[0] - d.jx, pz = w[1] - d.jz;
        double r = Math.hypot(px, pz);
        double theta = Math.atan2(pz, px);
        int k = sectorOf(d, theta, r);
        // Land needs a positive part depth and a distance beyond this spot's channel half-width
        // from every ray.
        return Math.min(defragBase(is, d, k, dx, dz, n, plain), channelDist(d, theta, r) - chanHalf(is, d, dx, dz));
    }

    // noise warp of the point so the channels wiggle with the coast; none when
    // coast_wiggle is 0
    double[] chanWarp(ArchipelagoLayout.Island is, double dx, double dz) {
        double amp = Math.min(55.0, is.radius * 0.11) * L.s.x("coast_wiggle") / 100.0;
        if (amp <= 0.0) return new double[]{dx, dz};
        double wave = Math.max(20.0, Math.min(70.0, is.radius * 0.8));
        double x = is.cx + dx, z = is.cz + dz;
        return new double[]{
            dx + (Noise.fbm(is.seed + 81, x, z, wave, 3) - 0.5) * 2.0 * amp,
            dz + (Noise.fbm(is.seed + 82, x, z, wave, 3) - 0.5) * 2.0 * amp};
    }

    // per-location half channel width: g/2, varied by up to ±35% scaled by coast_wiggle;
    // wiggle 0 pins it to exactly g/2
    double chanHalf(ArchipelagoLayout.Island is, ArchipelagoLayout.Defrag d, double dx, double dz) {
        double wig = Math.min(1.0, L.s.x("coast_wiggle") / 100.0);
        if (wig <= 0.0) return d.g / 2.0;
        double f = Noise.fbm(is.seed + 83, is.cx + dx, is.cz + dz, 60.0, 2);
        return d.g / 2.0 * (1.0 + 0.35 * (2.0 * f - 1.0) * wig);
    }

    // which part owns a core-relative point
    int partAt(ArchipelagoLayout.Island is, ArchipelagoLayout.Defrag d, double dx, double dz) {
        // Must warp exactly as defragDepth does, so the part found here is the one whose land
        // defragDepth measured.
        double[] w = chanWarp(is, dx, dz);
        double px = w[0] - d.jx, pz = w[1] - d.jz;
        return sectorOf(d, Math.atan2(pz, px), Math.hypot(px, pz));
    }

    // per part: {centroid dx, dz (rel. to core), radius of a disc with the part's land area}
    // on a coarse scan
    double[][] defragStats(ArchipelagoLayout.Island big, ArchipelagoLayout.Defrag d, boolean plain) {
        int n = d.n; double R = d.R;
        double step = Math.max(8.0, R / 45.0);
        double[] sx = new double[n], sz = new double[n], cnt = new double[n];
        for (double x = -R * 1.8; x <= R * 1.8; x += step)
            for (double z = -R * 1.8; z <= R * 1.8; z += step) {
                int k = partAt(big, d, x, z);
                if (defragDepth(big, d, x, z, 0.0, plain) > 0) { sx[k] += x; sz[k] += z; cnt[k]++; }
            }
        double[][] out = new double[n][];
        for (int k = 0; k < n; k++)
            out[k] = cnt[k] > 0 ? new double[]{sx[k] / cnt[k], sz[k] / cnt[k], Math.sqrt(cnt[k] * step * step / Math.PI)}
                               : new double[]{0, 0, 40};
        return out;
    }

    // village anchors: each part's deepest site, relaxing the required depth step by step
    // (part 0 avoids the spine while the need is 10 or more); other parts fall back to the
    // deepest site anywhere at least 0.25R from village 0, and finally to the centroid.
    double[][] defragVillages(ArchipelagoLayout.Island big, ArchipelagoLayout.MainZones zz, ArchipelagoLayout.Defrag d, double[][] parts, int n) {
        double[][] out = new double[n][];
        double R = d.R;
        double step = Math.max(10.0, R / 40.0);
        for (int i = 0; i < n; i++) {
            // Needs go from strict to lax; the first that yields a site ends the loop.
            for (double need : new double[]{16.0, 10.0, 5.0, 1.0}) {
                double best = -1e9;
                double[] bp = null;
                for (double x = -R * 1.7; x <= R * 1.7; x += step)
                    for (double z = -R * 1.7; z <= R * 1.7; z += step) {
                        double depth = defragDepth(big, d, x, z, L.coastNoise(big, big.cx + x, big.cz + z), false);
                        // Cheaper tests come before partAt, which warps the point.
                        if (depth < need || depth <= best || partAt(big, d, x, z) != i) continue;
                        if (need >= 10 && i == 0 && zz.mw > 0
                                && ArchipelagoLayout.distToPolyline(x, z, zz.spine) < zz.mw * 1.2 + zz.plainsR * 0.5) continue;
                        best = depth;
                        bp = new double[]{x, z};
                    }
                if (bp != null) { out[i] = bp; break; }
            }
            if (i > 0 && out[i] != null) {
                // The site may have come from need 5 or 1, so it is checked again against 8.
                double depthHere = defragDepth(big, d, out[i][0], out[i][1], L.coastNoise(big, big.cx + out[i][0], big.cz + out[i][1]), false);
                if (depthHere < 8.0) out[i] = null; // too shallow for a village site
            }
            // This scan ignores part ownership, so the site may lie in another part.
            if (out[i] == null && i > 0) { // fallback: deepest site anywhere clearing 0.25R from village 0
                double best = -1e9;
                for (double x = -R * 1.7; x <= R * 1.7; x += step)
                    for (double z = -R * 1.7; z <= R * 1.7; z += step) {
                        double depth = defragDepth(big, d, x, z, L.coastNoise(big, big.cx + x, big.cz + z), false);
                        if (depth < 10 || depth <= best) continue;
                        // Only village 0 is kept at a distance, not earlier fallback villages.
                        if (out[0] != null && Math.hypot(x - out[0][0], z - out[0][1]) < 0.25 * R) continue;
                        best = depth;
                        out[i] = new double[]{x, z};
                    }
            }
            // parts needs at least n rows.
            if (out[i] == null) out[i] = new double[]{parts[i][0], parts[i][1]}; // last resort: the part's centroid
        }
        return out;
    }

}
