package dev.archipelago.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Coast fringe and outer-ocean temperature samplers.
 *  Coast fringe: walks each sample point toward the nearest land to classify the adjacent coast.
 *  Outer ocean: fbm-driven temperature band. */
final class Oceans {

    private final ArchipelagoLayout L;
    Oceans(ArchipelagoLayout layout) { this.L = layout; }

    /**
     * Seeds for the far-ocean band, the two warp fields and the blend noise; built lazily and
     * published through the volatile field, so two threads may each build identical arrays.
     */
    private volatile long[] oSeeds;
    /** Ocean cell cache, so per-block queries avoid recomputing a cell. Cleared once it grows too large. */
    private final Map<Long,String> oceanCache = new ConcurrentHashMap<>();

    /** The ocean biome to use right before land, so the beach melts into the water. */
    private static String coastOcean(String b) {
        return BiomeRules.coastOcean(b);
    }
    /** Open sea by temperature: low-frequency fbm buckets. */
    private static String farOcean(long[] sd, double x, double z) {
        double v = Noise.fbm(sd[0], x, z, 2400, 2);
        if (v < FAR_CUT[0]) return "minecraft:frozen_ocean";
        if (v < FAR_CUT[1]) return "minecraft:cold_ocean";
        if (v < FAR_CUT[2]) return "minecraft:ocean";
        if (v < FAR_CUT[3]) return "minecraft:lukewarm_ocean";
        return "minecraft:warm_ocean";
    }
    /**
     * Bucket edges over the fbm value, ascending; a value below 0.25 gives frozen ocean, one at or
     * above 0.65 gives warm ocean.
     */
    private static final double[] FAR_CUT = {0.25, 0.36, 0.54, 0.65};

    /** Ocean biome at a water sample. Results are cached per 32-block cell; the sample position is
     *  warped by noise first so cell borders do not show as straight lines. */
    String at(int x, int z) {
        // Disabled: the owning archipelago's own ocean, or plain ocean without a profile.
        if (L.s.x("ocean_mix") <= 0) {
            // With mixing off, the result is the coast ocean of whichever archipelago owns the
            // column, with no caching or warping.
            int[] owner = L.ownerOf(x, z);
            ArchipelagoLayout.Archipelago arch = L.archipelago(owner[0], owner[1]);
            return arch.profile == null ? "minecraft:ocean" : arch.profile.ocean();
        }
        long[] sd = oSeeds;
        if (sd == null) oSeeds = sd = new long[]{
            Noise.hash(L.s.seed(), 120, 1), Noise.hash(L.s.seed(), 121, 1),
            Noise.hash(L.s.seed(), 122, 1), Noise.hash(L.s.seed(), 123, 1)};
        // Warp offsets lie within about plus or minus 30 blocks, so a column can land in a
        // neighbouring 32-block cell and the cell edges wander.
        double wx = (Noise.fbm(sd[1], x, z, 60, 2) - 0.5) * 2 * 30;
        double wz = (Noise.fbm(sd[2], x, z, 60, 2) - 0.5) * 2 * 30;
        // Math.floor keeps negative positions in the right cell: x = -1 with no warp gives cell
        // -1, not 0.
        long cx = (long) Math.floor((x + wx) / 32), cz = (long) Math.floor((z + wz) / 32);
        // Packs both cell coordinates into one key; the mask stops a negative cz from
        // sign-extending over the cx half.
        long key = (cx << 32) ^ (cz & 0xFFFFFFFFL);
        String v = oceanCache.get(key);
        if (v == null) {
            v = oceanCell(cx, cz, sd);
            // Clearing everything once it passes 400,000 entries bounds memory; later queries just
            // recompute their cells.
            if (oceanCache.size() > 400_000) oceanCache.clear();
            oceanCache.put(key, v);
        }
        return v;
    }
    /** One 32-block ocean cell: measure nearest land, classify the adjacent coast. */
    private String oceanCell(long cx, long cz, long[] sd) {
        // Samples the cell centre, so every column mapped to this cell gets the same answer.
        double px = cx * 32 + 16, pz = cz * 32 + 16;
        // Coast width is clamped to 150..600 blocks; st is 60% of it, e.g. 300 gives st = 180.
        double w = Math.max(150, Math.min(600, L.s.x("ocean_coast")));
        double st = 0.6 * w;
        String far = farOcean(sd, px, pz);
        // Nearest land across all archipelagos around the cell.
        ArchipelagoLayout.Island best = null; double bd = Double.MAX_VALUE;
        for (int[] cc : L.cellsAround(px, pz)) {
            ArchipelagoLayout.Archipelago arch = L.archipelago(cc[0], cc[1]);
            // Distance to an island's bound, not its centre; negative when inside the bound.
            double d = Math.hypot(px - arch.big.cx, pz - arch.big.cz) - arch.big.bound();
            if (d < bd) { bd = d; best = arch.big; }
            for (ArchipelagoLayout.Island is : arch.smalls) {
                d = Math.hypot(px - is.cx, pz - is.cz) - is.bound();
                if (d < bd) { bd = d; best = is; }
            }
        }
        // Land more than 60 blocks past the coast width cannot give a coast ocean, so the walk is
        // skipped.
        if (best == null || bd > w + 60) return far;
        double dx = best.cx - px, dz = best.cz - pz, len = Math.hypot(dx, dz);
        // A cell centred on the island's centre has no direction to walk in.
        if (len < 1) return far;
        double ux = dx / len, uz = dz / len, hit = -1;
        // Walks toward the centre in 12-block steps until the surface reaches 63 or more.
        for (double t = 0; t <= len; t += 12) {
            if (L.heightOf(best, px + ux * t, pz + uz * t) >= ArchipelagoLayout.SEA) { hit = t; break; }
        }
        if (hit < 0 || hit > w) return far;
        String land = best.biome;
        // Probes 6 points, 24 to 104 blocks past the shoreline, for ground at 65 or higher; if
        // none qualifies, land stays null and is passed to coastOcean as null.
        if (best.kind == ArchipelagoLayout.Kind.MAIN) { // sample an inland biome where the shore rises
            land = null; // must be real land, else the island's own coast ring leaks back in as the shore
            for (int k = 0; k < 6; k++) {
                double qx = px + ux * (hit + 24 + k * 16), qz = pz + uz * (hit + 24 + k * 16);
                int h = (int) Math.floor(L.heightOf(best, qx, qz));
                if (h >= 65) {
                    String b = L.mainBiome((int) Math.round(qx), (int) Math.round(qz), best, h);
                    // The coast looks like the land behind it, but mountain biomes are replaced by the lowland there.
                    if (b.contains("peaks") || b.contains("slopes") || LodTerrain.isGrove(b) || b.contains("stony")) {
                        land = L.lowlandAt(best, (int) Math.round(qx), (int) Math.round(qz));
                        break; // one clean sample
                    }
                    land = b;
                    break;
                }
            }
        }
        // Close to the land the coast ocean wins; further out a noisy blend decides between coast and open sea.
        String coast = coastOcean(land);
        // Ramps from 0 at st to 1 at w, plus blend noise within plus or minus 0.35; e.g. w = 300,
        // st = 180, hit = 240 gives 0.5 before noise.
        double f = (hit - st) / (w - st) + (Noise.fbm(sd[3], px, pz, 90, 2) - 0.5) * 0.7;
        // Within half of st (90 blocks for w = 300) the coast ocean is forced regardless of noise.
        return (hit <= 0.5 * st || f < 0.5) ? coast : far;
    }
}
