/*
 * Builds a SIZE by SIZE top-down preview of a generated archipelago on one background daemon
 * thread and publishes the latest finished Result for the GUI to read. Each request raises a
 * generation counter and queues a compute that samples the layout per pixel, shades colours by
 * slope, height and water depth, packs rows into coloured runs, and projects villages, spawn and
 * structure sites into pixel coordinates. Compute checks the counter between rows and between
 * structures and returns null once a newer request exists. A result is checked against the current
 * generation before it is stored, and a failure leaves the previous Result in place.
 */
package dev.archipelago.client;

import dev.archipelago.world.ArchipelagoLayout;
import dev.archipelago.world.BiomeRules;
import dev.archipelago.world.StructureTuning;
import dev.archipelago.world.TunedPlacement;
import dev.archipelago.world.WorldCfg;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/** Renders a top-down terrain preview for the in-GUI live preview. */
final class IslandPreview {
    /**
     * One worker runs requests strictly in order, and the daemon flag stops it from keeping the
     * JVM alive; being static, it is shared by every instance.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "archipelago-preview");
        t.setDaemon(true);
        return t;
    });

    /**
     * Every per-pixel array holds SIZE * SIZE entries, indexed j * SIZE + i for row j and column
     * i.
     */
    static final int SIZE = 160;

    /** Compressed raster: horizontal runs of solid color (x, y, len, rgb). */
    record Result(int[] runs, int[] markers, int[] heights, String[] biomes,
                  int maxHeight,
                  int[] structMarkers, String[] structIds, int[] structChunks,
                  double originX, double originZ, double scale, int[] cellCounts,
                  boolean defaultView) {}

    /**
     * Raised by each request; a task compares its captured value against it to notice it has been
     * overtaken.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Volatile so the GUI thread sees the worker's latest Result without locking; null until the
     * first compute finishes.
     */
    private volatile Result result;

    Result result() {
        return result;
    }

    void request(WorldCfg cfg, long seed,
                 List<ArchipelagoSettingsScreen.StructInfo> structures,
                 List<ArchipelagoSettingsScreen.AddInfo> addables) {
        // A zero half-width selects the default main-island view, so the zero centre values are
        // never used.
        request(cfg, seed, structures, addables, 0, 0, 0);
    }

    /** viewHalf <= 0 = the default main-island view; a drill view is {cx, cz, half}. */
    void request(WorldCfg cfg, long seed,
                 List<ArchipelagoSettingsScreen.StructInfo> structures,
                 List<ArchipelagoSettingsScreen.AddInfo> addables,
                 double viewCx, double viewCz, double viewHalf) {
        // Captured before queueing, so any later request makes this task's generation checks fail.
        int gen = generation.incrementAndGet();
        EXECUTOR.execute(() -> {
            try {
                Result r = compute(cfg, seed, gen, structures, addables, viewCx, viewCz, viewHalf);
                // Null means compute quit early; the second check drops a frame that finished
                // after a newer request arrived.
                if (r != null && gen == generation.get()) {
                    result = r;
                }
            } catch (RuntimeException ignored) {
                // preview is best-effort; a failure just leaves the old frame
            }
        });
    }

    private Result compute(WorldCfg cfg, long seed, int gen,
                           List<ArchipelagoSettingsScreen.StructInfo> structures,
                           List<ArchipelagoSettingsScreen.AddInfo> addables,
                           double viewCx, double viewCz, double viewHalf) {
        ArchipelagoLayout layout = new ArchipelagoLayout(cfg.toSettings(seed));
        ArchipelagoLayout.Island main = layout.start().big;

        boolean defaultView = viewHalf <= 0;
        // The default view centres on the main island with a half-width of 0.95 of its bound; for
        // a bound of 400, half is 380 and scale is 2 * 380 / 160 = 4.75 blocks per pixel.
        double half = defaultView ? main.bound() * 0.95 : viewHalf;
        double vcx = defaultView ? main.cx : viewCx;
        double vcz = defaultView ? main.cz : viewCz;
        double scale = 2.0 * half / SIZE;

        int[] heights = new int[SIZE * SIZE];
        String[] biomes = new String[SIZE * SIZE];
        int[] base = new int[SIZE * SIZE];
        // Starts at sea level, so it never reports less; only cells on the main island raise it.
        int maxH = ArchipelagoLayout.SEA;
        for (int j = 0; j < SIZE; j++) {
            // Checked once per row, so an outdated request stops within one row of sampling.
            if (gen != generation.get()) {
                return null;
            }
            for (int i = 0; i < SIZE; i++) {
                // Samples the middle of the pixel's block span; with vcx 0, half 380 and scale
                // 4.75, pixel 0 samples -377.625, which rounds to -378.
                int x = (int) Math.round(vcx - half + (i + 0.5) * scale);
                int z = (int) Math.round(vcz - half + (j + 0.5) * scale);
                ArchipelagoLayout.Sample s = layout.sample(x, z);
                int k = j * SIZE + i;
                heights[k] = s.height();
                biomes[k] = s.biome();
                base[k] = baseColor(s.biome());
                // The two fixed colours set here also act as markers in the shading pass, which
                // leaves any cell with either colour unshaded; the void colour wins when both
                // apply.
                if (s.below() != Integer.MIN_VALUE) {
                    base[k] = 0xf2e296;
                }
                if (s.biome().equals("minecraft:the_void")) {
                    base[k] = 0x161222;
                }
                if (s.island() != null && s.island().kind == ArchipelagoLayout.Kind.MAIN) {
                    maxH = Math.max(maxH, s.height());
                }
            }
        }

        // Hillshade from the heightfield; underwater shaded by depth.
        int[] colors = new int[SIZE * SIZE];
        for (int j = 0; j < SIZE; j++) {
            for (int i = 0; i < SIZE; i++) {
                int k = j * SIZE + i;
                int h = heights[k];
                // A biome whose table colour happens to equal either fixed colour is also left
                // flat.
                if (base[k] != 0xf2e296 && base[k] != 0x161222) {
                    if (h < ArchipelagoLayout.SEA) {
                        // Depth shading runs from 1.2 at sea level down to 0.55 at 50 or more
                        // blocks deep, rounded to one decimal; at 25 deep it is 1.2 - 0.325 =
                        // 0.875, which rounds to 0.9.
                        colors[k] = shade(base[k], Math.round(
                                (1.20 - 0.65 * Math.min(1.0, (ArchipelagoLayout.SEA - h) / 50.0)) * 10) / 10.0);
                    } else {
                        // Central differences per block; hAt clamps at the edges and floors at sea
                        // level, so slopes beside water are measured against the water surface.
                        double gx = (hAt(heights, i + 1, j) - hAt(heights, i - 1, j)) / (2.0 * scale);
                        double gz = (hAt(heights, i, j + 1) - hAt(heights, i, j - 1)) / (2.0 * scale);
                        double len = Math.sqrt(gx * gx + gz * gz + 1.0);
                        // Dots the surface normal with a fixed light direction; on flat ground gx
                        // and gz are 0, len is 1 and light is 0.7, matching flatK so k2 becomes
                        // exactly 1.
                        double light = (0.6 * gx + 0.4 * gz + 0.7) / len;
                        double flatK = 0.7; // light on flat ground
                        // Stretches light around the flat level; a light of 0.5 gives 1 + 1.7 *
                        // (-0.2) / 0.87, about 0.61.
                        double k2 = 1.0 + 1.7 * (light - flatK) / 0.87;
                        // slight brightening with height
                        double hk = 0.90 + 0.20 * Math.min(1.0, (h - ArchipelagoLayout.SEA) / 120.0);
                        double f = Math.max(0.55, Math.min(1.35, k2)) * hk;
                        // A cell is on a contour when its right or lower neighbour lies in another
                        // 20-block band; floorDiv keeps bands consistent for negative heights.
                        int level = Math.floorDiv(h, 20);
                        if (level != Math.floorDiv(hAt(heights, i + 1, j), 20)
                                || level != Math.floorDiv(hAt(heights, i, j + 1), 20)) {
                            // Only bands above height 65 get drawn lines.
                            if (h > 65) {
                                f *= 0.78; // contour lines every 20 blocks
                            }
                        }
                        // Rounding to one decimal leaves fewer distinct colours, so neighbouring
                        // pixels match more often and the run pass merges them.
                        f = Math.round(f * 10) / 10.0;
                        colors[k] = shade(base[k], f);
                    }
                } else {
                    colors[k] = base[k];
                }
            }
        }

        // Compress horizontal runs (x, y, len, rgb) for cheap rendering.
        int[] runs = new int[SIZE * SIZE * 4];
        // Four ints per run; the buffer fits the worst case of one run per pixel.
        int n = 0;
        for (int j = 0; j < SIZE; j++) {
            int runStart = 0, runColor = colors[j * SIZE];
            // Going one past the row end with -2, which no 24-bit colour equals, flushes the last
            // run; a row A, A, B gives runs (0, j, 2, A) and (2, j, 1, B).
            for (int i = 1; i <= SIZE; i++) {
                int c = i < SIZE ? colors[j * SIZE + i] : -2;
                if (c != runColor) {
                    runs[n++] = runStart;
                    runs[n++] = j;
                    runs[n++] = i - runStart;
                    runs[n++] = runColor;
                    runStart = i;
                    runColor = c;
                }
            }
        }
        runs = Arrays.copyOf(runs, n);

        double[][] villages = layout.villageSites();
        int[] spawn = layout.spawnPoint();
        // Three ints per marker (pixel x, pixel y, colour): villages in red, then spawn last in
        // yellow; off-view sites keep out-of-range pixel values.
        int[] markers = new int[(villages.length + 1) * 3];
        int m = 0;
        for (double[] v : villages) {
            // Inverts the sampling map: pixel = (world - (centre - half)) / scale.
            markers[m++] = (int) Math.round((v[0] - vcx + half) / scale);
            markers[m++] = (int) Math.round((v[1] - vcz + half) / scale);
            markers[m++] = 0xe03030;
        }
        markers[m++] = (int) Math.round((spawn[0] - vcx + half) / scale);
        markers[m++] = (int) Math.round((spawn[1] - vcz + half) / scale);
        markers[m] = 0xffe020;

        // Markers for each enabled structure: the set's own spread grid,
        // thinned by its probability and by the tuned percentage.
        List<int[]> sm = new ArrayList<>();
        List<String> sids = new ArrayList<>();
        List<int[]> schunks = new ArrayList<>();
        // The casts truncate toward zero before floorDiv turns block bounds into chunk bounds.
        int minCx = Math.floorDiv((int) (vcx - half), 16);
        int maxCx = Math.floorDiv((int) (vcx + half), 16);
        int minCz = Math.floorDiv((int) (vcz - half), 16);
        int maxCz = Math.floorDiv((int) (vcz + half), 16);
        for (ArchipelagoSettingsScreen.StructInfo info : structures) {
            if (gen != generation.get()) {
                return null;
            }
            // The cap is tested once per structure, so a single structure can still add many
            // markers past 600.
            if (sm.size() > 600) {
                break; // too many markers already
            }
            // The tuned percentage comes from the "st:" key and defaults to 100; zero or below, or
            // a non-random-spread placement, skips the structure.
            Integer pc = cfg.extra().get("st:" + info.id());
            int percent = pc == null ? 100 : pc;
            if (percent <= 0 || !(info.set().placement() instanceof RandomSpreadStructurePlacement rs)) {
                continue;
            }
            int salt = info.id().hashCode();
            List<int[]> chunks = new ArrayList<>();
            int sp = rs.spacing();
            if (info.freq() == null && sp <= 2) {
                continue; // near-everywhere sets without a frequency are not marked
            }
            // Each spread region overlapping the view yields one candidate chunk, found from the
            // region index times the spacing.
            for (int rx = Math.floorDiv(minCx, sp); rx <= Math.floorDiv(maxCx, sp); rx++) {
                for (int rz = Math.floorDiv(minCz, sp); rz <= Math.floorDiv(maxCz, sp); rz++) {
                    ChunkPos c = rs.getPotentialStructureChunk(seed, rx * sp, rz * sp);
                    // The set's own probability thins the grid.
                    if (info.freq() != null && info.freq().frequency() < 1f
                            && !info.freq().method().shouldGenerate(seed,
                                    info.freq().salt(), c.x, c.z, info.freq().frequency())) {
                        continue;
                    }
                    // At 100 or more every candidate is kept; at 40 a candidate survives only when
                    // its roll is below 0.4.
                    if (percent >= 100 || TunedPlacement.rollFor(seed, c.x, c.z, salt)
                            < percent / 100.0) {
                        chunks.add(new int[]{c.x, c.z});
                    }
                }
            }
            // Above 100 percent, extra chunks come from a tighter TunedPlacement grid and skip
            // frequency thinning.
            if (percent > 100) {
                // Extra copies ride a tighter mini-grid.
                int es = TunedPlacement.extraSpacing(rs, percent);
                int esep = TunedPlacement.extraSeparation(rs, es);
                for (int cx = Math.floorDiv(minCx, es); cx <= Math.floorDiv(maxCx, es); cx++) {
                    for (int cz = Math.floorDiv(minCz, es); cz <= Math.floorDiv(maxCz, es); cz++) {
                        chunks.add(TunedPlacement.extraChunk(seed, cx, cz, es, esep,
                                rs.spreadType(), salt));
                    }
                }
            }
            // One flat color per MOD (namespace), so a glance separates mods.
            String id = info.id();
            // The hue comes from the hash of the text before ':' masked to 16 bits and divided by
            // 65535; ids without a colon all share the empty-prefix hue.
            int rgb = Color.HSBtoRGB((id.substring(0, Math.max(0, id.indexOf(':'))).hashCode() & 0xffff) / 65535f, 0.75f, 1f) & 0xffffff;
            for (int[] c : chunks) {
                // Tests and projects the chunk's centre block, chunk * 16 + 8.
                double bx = c[0] * 16 + 8, bz = c[1] * 16 + 8;
                if (bx < vcx - half || bx >= vcx + half || bz < vcz - half || bz >= vcz + half) {
                    continue;
                }
                // Match the structure's own biome mask.
                if (info.biomes() != null
                        && !info.biomes().contains(layout.sample((int) bx, (int) bz).biome())) {
                    continue;
                }
                // The three lists grow together, so index i in each refers to the same marker.
                sm.add(new int[]{(int) Math.round((bx - vcx + half) / scale),
                        (int) Math.round((bz - vcz + half) / scale), rgb});
                sids.add(info.id());
                schunks.add(new int[]{c[0], c[1]});
            }
        }
        // Additions preview on their own tuned grids, white so they read
        // apart from the mod tuners' colours. A cap keeps a dense
        // world from stalling the preview.
        for (ArchipelagoSettingsScreen.AddInfo info : addables) {
            if (gen != generation.get()) {
                return null;
            }
            // Only additions with a configured spacing of at least 4 are drawn; the 800 cap is
            // tested per addition.
            Integer spacing = cfg.extra().get("add:" + info.id());
            if (spacing == null || spacing < 4 || sm.size() > 800) {
                continue;
            }
            RandomSpreadStructurePlacement rs =
                    StructureTuning.addPlacement(info.id(), spacing);
            for (int rx = Math.floorDiv(minCx, spacing); rx <= Math.floorDiv(maxCx, spacing); rx++) {
                for (int rz = Math.floorDiv(minCz, spacing); rz <= Math.floorDiv(maxCz, spacing); rz++) {
                    ChunkPos c = rs.getPotentialStructureChunk(seed, rx * spacing, rz * spacing);
                    double bx = c.x * 16 + 8, bz = c.z * 16 + 8;
                    if (bx < vcx - half || bx >= vcx + half
                            || bz < vcz - half || bz >= vcz + half) {
                        continue;
                    }
                    if (info.biomes() != null
                            && !info.biomes().contains(
                            layout.sample((int) bx, (int) bz).biome())) {
                        continue;
                    }
                    sm.add(new int[]{(int) Math.round((bx - vcx + half) / scale),
                            (int) Math.round((bz - vcz + half) / scale), 0xffffff});
                    // The "+" prefix lets the ids tell additions apart from tuned structures.
                    sids.add("+" + info.id());
                    schunks.add(new int[]{c.x, c.z});
                }
            }
        }
        int[] structMarkers = new int[sm.size() * 3];
        for (int i = 0; i < sm.size(); i++) {
            System.arraycopy(sm.get(i), 0, structMarkers, i * 3, 3);
        }
        // Origin is the world position of the top-left pixel edge; with scale, a pixel maps back
        // to world blocks.
        return new Result(runs, markers, heights, biomes, maxH, structMarkers,
                sids.toArray(new String[0]), flat(schunks),
                vcx - half, vcz - half, scale, layout.biomeCellCounts(), defaultView);
    }

    /**
     * Clamps to the raster edge and floors at sea level, so underwater neighbours read as flat
     * water.
     */
    private static int hAt(int[] heights, int i, int j) {
        i = Math.max(0, Math.min(SIZE - 1, i));
        j = Math.max(0, Math.min(SIZE - 1, j));
        return Math.max(ArchipelagoLayout.SEA, heights[j * SIZE + i]);
    }

    /**
     * Scales each channel, truncating and capping at 255; 0x808080 with f = 1.5 becomes 0xc0c0c0.
     */
    static int shade(int base, double f) {
        int r = Math.min(255, (int) (((base >> 16) & 0xff) * f));
        int g = Math.min(255, (int) (((base >> 8) & 0xff) * f));
        int b = Math.min(255, (int) ((base & 0xff) * f));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Lays out pairs as x0, z0, x1, z1 and so on.
     */
    private static int[] flat(List<int[]> pairs) {
        int[] out = new int[pairs.size() * 2];
        for (int i = 0; i < pairs.size(); i++) {
            out[i * 2] = pairs.get(i)[0];
            out[i * 2 + 1] = pairs.get(i)[1];
        }
        return out;
    }

    /** The biome family colour from the shared table. */
    static int baseColor(String b) {
        return BiomeRules.color(b);
    }
}
