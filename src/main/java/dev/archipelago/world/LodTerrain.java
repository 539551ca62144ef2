package dev.archipelago.world;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Builds LOD column data from the archipelago layout: per column a top-down
 * list of block spans covering ground, water, trees and air.
 */
public final class LodTerrain {
    /** Tree cell edge in columns: each cell holds at most one tree. */
    private static final int CELL = 6;

    /** One vertical slab of a column: blocks at bottom..top-1 from one biome. */
    public static record Span(int bottom, int top, String block, String biome) {
    }

    private final Supplier<ArchipelagoLayout> layout;
    private final int sea;
    private final int minY;
    private final int maxY;

    public LodTerrain(Supplier<ArchipelagoLayout> layout, int sea, int minY, int maxY) {
        this.layout = layout;
        this.sea = sea;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** Lowest y the spans cover. */
    public int minY() {
        return minY;
    }

    /** Top y (exclusive) the spans reach. */
    public int maxY() {
        return maxY;
    }

    /**
     * The chunk's 256 columns, indexed x*16+z, each a top-down span list.
     */
    @SuppressWarnings("unchecked")
    public List<Span>[] chunk(int chunkX, int chunkZ) {
        // Arrays of a generic type can only be created raw, hence the unchecked warning suppressed
        // on the method.
        List<Span>[] out = new List[256];
        ArchipelagoLayout l = layout.get();
        // Block coordinates of the chunk's low corner. The shift floors, so chunk -1 starts at x
        // -16.
        int x0 = chunkX << 4;
        int z0 = chunkZ << 4;
        if (l == null) {
            for (int i = 0; i < 256; i++) {
                // Without a layout every column is open sea. Here i >> 4 and i & 15 recover x and
                // z from the x*16+z index.
                out[i] = column(null, x0 + (i >> 4), z0 + (i & 15), null);
            }
            return out;
        }
        /* Tree candidates around the chunk, shared by all its columns. */
        List<int[]> trees = treesAround(l, x0, z0);
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                out[lx * 16 + lz] = column(l, x0 + lx, z0 + lz, trees);
            }
        }
        return out;
    }

    /**
     * A null layout means open ocean, and null trees means no trees. Spans are collected out of
     * order; fixOrder sorts them top-down, clips overlaps and fills gaps.
     */
    private List<Span> column(ArchipelagoLayout l, int x, int z, List<int[]> trees) {
        List<Span> out = new ArrayList<>();
        if (l == null) {
            out.add(new Span(sea, maxY, "minecraft:air", "minecraft:ocean"));
            out.add(new Span(minY, sea, "minecraft:water", "minecraft:ocean"));
            return out;
        }
        ArchipelagoLayout.Sample s = l.sample(x, z);
        boolean skyWorld = l.skyWorld();
        /* A floor above the surface means the column is void. */
        if (s.floor() != Integer.MIN_VALUE && s.floor() > s.height()) {
            out.add(new Span(minY, maxY, "minecraft:air", "minecraft:the_void"));
            return out;
        }
        // Surface y is clamped to minY+1..maxY-2, leaving a block below and room above. With minY
        // -64 and maxY 320, a height of 400 becomes 318. The bottom below is then kept at most
        // h-1.
        int h = Math.max(minY + 1, Math.min(s.height(), maxY - 2));
        /* Lowest solid y of this surface; minY when the column has no floor. */
        int bottom = s.floor() == Integer.MIN_VALUE
                ? minY
                : Math.max(minY, Math.min(h - 1, s.floor()));
        String b = s.biome();
        // Thickness of the filler layer under the top block; only badlands raises it to 5.
        int depth = 3;
        String top;
        String filler;
        // Checks run in order and the first match picks the blocks. Stone-keeping biomes, and
        // anything at or below sea level, therefore override the name rules further down.
        if (BiomeRules.keepsStone(b)) {
            top = "minecraft:stone";
            filler = "minecraft:stone";
        } else if (b.contains("desert") || b.contains("beach") || h <= sea) {
            /* Deep sea floor is gravel, everything else sand. */
            boolean deep = h < sea - 10 && !b.contains("beach");
            // With sea 63, gravel only where h is 52 or lower, and never on beaches.
            top = deep ? "minecraft:gravel" : "minecraft:sand";
            filler = top;
        } else if (b.contains("ocean") || b.contains("river")) {
            top = "minecraft:sand";
            filler = "minecraft:sand";
        } else if (b.contains("badlands")) {
            top = "minecraft:red_sand";
            filler = "minecraft:terracotta";
            depth = 5;
        } else if (isSnowy(b)) {
            top = "minecraft:snow_block";
            filler = "minecraft:dirt";
        } else {
            top = "minecraft:grass_block";
            filler = "minecraft:dirt";
        }
        ground(out, h, top, filler, depth, b, bottom);
        /* Under a floating surface: the lower ground, water up to sea level,
           then air up to the floor. */
        if (bottom > minY && s.below() != Integer.MIN_VALUE) {
            // The lower ground takes its own biome when the layout gives one.
            String ob = s.belowBiome() == null ? b : s.belowBiome();
            // The lower ground's top is kept at least two below bottom, so gravel and the floating
            // surface do not touch. Near minY the spans can still overlap, and fixOrder clips
            // them.
            int bl = Math.max(minY + 1, Math.min(s.below(), bottom - 2));
            out.add(new Span(minY, bl, "minecraft:stone", ob));
            out.add(new Span(bl, bl + 1, "minecraft:gravel", ob));
            // Exclusive water top: sea+1 makes y = sea itself water, but water never reaches into
            // the floating surface.
            int wt = Math.min(sea + 1, bottom);
            if (wt > bl + 1) {
                out.add(new Span(bl + 1, wt, "minecraft:water", ob));
            }
            if (bottom > wt) {
                out.add(new Span(wt, bottom, "minecraft:air", ob));
            }
        } else if (bottom > minY) {
            out.add(new Span(minY, bottom, "minecraft:air", b));
        }
        /* Above the surface: water up to the water line (sea level at least,
           except on sky worlds), otherwise any tree over the column. */
        int ceiling = h + 1;
        // Sky worlds take the layout's water line as is. Elsewhere the water line never sits below
        // sea level.
        int wl = skyWorld ? s.water() : Math.max(sea, s.water());
        if (h < wl) {
            // Water fills h+1 through wl inclusive; h 60 and wl 63 give 61..63.
            out.add(new Span(h + 1, wl + 1, "minecraft:water", b));
            ceiling = wl + 1;
        } else if (trees != null) {
            int[] t = leafAt(trees, x, z, h);
            if (t != null) {
                /* t holds {log bottom, log top, leaf bottom, leaf top}. */
                String[] sp = species(b);
                if (t[1] > t[0]) {
                    out.add(new Span(t[0], t[1], sp[0], b));
                }
                if (t[3] > t[2]) {
                    out.add(new Span(t[2], t[3], sp[1], b));
                }
                // The closing air span starts above the highest log or leaf.
                ceiling = Math.max(ceiling, Math.max(t[1], t[3]));
            }
        }
        if (ceiling < maxY) {
            out.add(new Span(ceiling, maxY, "minecraft:air", b));
        }
        return fixOrder(out);
    }

    /** Top block, its filler layer below, stone down to the bottom. */
    private void ground(List<Span> out, int h, String top, String filler,
                        int depth, String b, int bottom) {
        // With h 70, depth 3 and bottom -64: top at 70, filler 67..69, stone -64..66. When bottom
        // lies within depth of h, the filler stops at bottom and no stone is added.
        out.add(new Span(h, h + 1, top, b));
        int fillBottom = Math.max(bottom, h - depth);
        if (fillBottom < h) {
            out.add(new Span(fillBottom, h, filler, b));
        }
        if (fillBottom > bottom) {
            out.add(new Span(bottom, fillBottom, "minecraft:stone", b));
        }
    }

    /**
     * Sorts the spans top-down, drops empty ones, clips overlaps and fills
     * gaps between them with air.
     */
    private static List<Span> fixOrder(List<Span> in) {
        List<Span> sorted = new ArrayList<>(in);
        // Sorted descending by bottom. List.sort is stable, so of two spans with the same bottom
        // the one added first is kept and the later one clips to nothing.
        sorted.sort((a, c) -> Integer.compare(c.bottom(), a.bottom()));
        List<Span> out = new ArrayList<>();
        // MAX_VALUE marks that no span is kept yet: the first span keeps its top and gets no air
        // above it.
        int expectBottom = Integer.MAX_VALUE;
        for (Span sp : sorted) {
            if (sp.top() <= sp.bottom()) {
                continue;
            }
            // Where spans overlap, the higher one wins and this one is cut off at its bottom.
            int top = Math.min(sp.top(), expectBottom);
            if (top <= sp.bottom()) {
                continue;
            }
            if (expectBottom != Integer.MAX_VALUE && top < expectBottom) {
                // A gap between this span and the one above is filled with air in this span's
                // biome.
                out.add(new Span(top, expectBottom, "minecraft:air", sp.biome()));
            }
            out.add(top == sp.top() ? sp : new Span(sp.bottom(), top, sp.block(), sp.biome()));
            expectBottom = sp.bottom();
        }
        return out;
    }

    private static boolean isSnowy(String b) {
        return b.contains("snowy") || b.contains("frozen")
                || b.contains("ice_spikes")
                || isGrove(b) || b.contains("jagged")
                || b.contains("frozen_peaks");
    }

    /** The grove, not the mangrove swamp or cherry grove, whose names hold the same word. */
    static boolean isGrove(String b) {
        return b.contains("grove") && !b.contains("mangrove") && !b.contains("cherry");
    }

    /** Chance that a tree cell in this biome holds a tree. */
    static double density(String b) {
        // The first matching word wins, so order sets the value for names matching several words.
        // For example snowy_plains gets 0.01, not the plains 0.03.
        if (b.contains("desert") || b.contains("beach") || b.contains("ocean")
                || b.contains("river") || b.contains("badlands") || b.contains("peaks")
                || b.contains("ice_spikes") || b.contains("mushroom") || b.contains("stony")) {
            return 0.0;
        }
        if (b.contains("jungle")) {
            return 0.80;
        }
        if (b.contains("dark_forest")) {
            return 0.75;
        }
        if (b.contains("old_growth")) {
            return 0.55;
        }
        if (b.contains("taiga")) {
            return 0.50;
        }
        if (b.contains("forest")) {
            return 0.50;
        }
        if (isGrove(b)) {
            return 0.35;
        }
        if (b.contains("swamp") || b.contains("mangrove")) {
            return 0.25;
        }
        if (b.contains("cherry")) {
            return 0.30;
        }
        if (b.contains("savanna")) {
            return 0.07;
        }
        if (b.contains("snowy_plains")) {
            return 0.01;
        }
        if (b.contains("plains") || b.contains("meadow")) {
            return 0.03;
        }
        return 0.04;
    }

    /** Species log/leaves pair for the biome. */
    static String[] species(String b) {
        // The first match wins, so a snowy taiga gets spruce and any name with no listed word gets
        // oak.
        if (b.contains("jungle")) {
            return new String[] { "minecraft:jungle_log", "minecraft:jungle_leaves" };
        }
        if (b.contains("dark_forest")) {
            return new String[] { "minecraft:dark_oak_log", "minecraft:dark_oak_leaves" };
        }
        if (b.contains("birch")) {
            return new String[] { "minecraft:birch_log", "minecraft:birch_leaves" };
        }
        if (b.contains("taiga") || b.contains("snowy") || isGrove(b)) {
            return new String[] { "minecraft:spruce_log", "minecraft:spruce_leaves" };
        }
        if (b.contains("savanna")) {
            return new String[] { "minecraft:acacia_log", "minecraft:acacia_leaves" };
        }
        if (b.contains("cherry")) {
            return new String[] { "minecraft:cherry_log", "minecraft:cherry_leaves" };
        }
        if (b.contains("mangrove")) {
            return new String[] { "minecraft:mangrove_log", "minecraft:mangrove_leaves" };
        }
        return new String[] { "minecraft:oak_log", "minecraft:oak_leaves" };
    }

    /** At most one tree per {@link #CELL}-block cell around the chunk, at a
     *  hash-jittered position within the cell; each yields {tree x, tree z,
     *  ground y, trunk height}. */
    private List<int[]> treesAround(ArchipelagoLayout l, int x0, int z0) {
        List<int[]> out = new ArrayList<>();
        long seed = l.settings().seed();
        // Cells cover x0-3..x0+18, wider than the chunk, because leaves reach two columns from a
        // trunk. With x0 0 that is cells -1..3, x -6..23.
        int cx0 = Math.floorDiv(x0 - 3, CELL);
        int cx1 = Math.floorDiv(x0 + 18, CELL);
        int cz0 = Math.floorDiv(z0 - 3, CELL);
        int cz1 = Math.floorDiv(z0 + 18, CELL);
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // The same seed and cell always give the same hash, so neighbouring chunks agree
                // on every tree.
                long hsh = Noise.hash(seed ^ 0x7EE5L, cx, cz);
                // Fifteen non-negative hash bits modulo CELL give an offset of 0..5 inside the
                // cell; z uses bits from 24 up.
                int tx = cx * CELL + (int) ((hsh >>> 8) & 0x7FFF) % CELL;
                int tz = cz * CELL + (int) ((hsh >>> 24) & 0x7FFF) % CELL;
                ArchipelagoLayout.Sample s = l.sample(tx, tz);
                String b = s.biome();
                double p = density(b);
                // Skips spots at most one above sea, within 16 of maxY (room for trunk and crown),
                // stone-keeping biomes and bare ground.
                if (p <= 0.0 || s.height() <= sea + 1
                        || s.height() > maxY - 16 || BiomeRules.keepsStone(b) || bare(l, tx, tz)) {
                    continue;
                }
                /* Roll in [0, 1) against the biome's tree density. */
                double roll = ((hsh >>> 40) & 0xFFFFFL) / 1048576.0;
                if (roll >= p) {
                    continue;
                }
                // Two hash bits modulo 3 give 0, 1, 2, 0, so trunks are 4..6 high with 4 twice as
                // likely. Jungle and dark forest add 2.
                int ht = 4 + (int) ((hsh >>> 4) & 3) % 3
                        + (b.contains("jungle") || b.contains("dark_forest") ? 2 : 0);
                // Ground y is taken at the tree's own column; the columns it reaches may stand
                // higher or lower.
                out.add(new int[] { tx, tz, s.height(), ht });
            }
        }
        return out;
    }

    /**
     * True where a nearby small island keeps the ground treeless; never when
     * small-island vegetation is enabled.
     */
    private static boolean bare(ArchipelagoLayout l, int x, int z) {
        if (l.settings().x("veg_small") > 0) {
            return false;
        }
        for (ArchipelagoLayout.Island is : l.smallsNear(x, z, 60.0)) {
            double dx = x - is.cx;
            double dz = z - is.cz;
            // Ground stays bare up to 35 blocks beyond the island's bound. Squared distances avoid
            // a square root.
            double lim = is.bound() + 32.0 + 3.0;
            if (dx * dx + dz * dz < lim * lim) {
                return true;
            }
        }
        return false;
    }

    /**
     * Log and leaf ranges {logBottom, logTop, leafBottom, leafTop} of the
     * trees reaching this column, or null if none does.
     */
    private int[] leafAt(List<int[]> trees, int x, int z, int groundY) {
        // Several trees reaching one column merge into one leaf range: lowest bottom, highest top.
        // The log range comes from the last trunk found here.
        int logB = 0, logT = 0, leafB = Integer.MAX_VALUE, leafT = Integer.MIN_VALUE;
        boolean any = false;
        for (int[] t : trees) {
            int dx = Math.abs(x - t[0]);
            int dz = Math.abs(z - t[1]);
            if (dx > 2 || dz > 2) {
                continue;
            }
            int base = t[2];
            int ht = t[3];
            // With base 64, ht 5 and ground 64: logs 65..68, leaves 69..70 on the trunk, 67..70 in
            // the inner ring, 67..69 in the outer ring.
            if (dx == 0 && dz == 0) {
                /* Trunk column: logs from the ground up, at least one block. */
                logB = groundY + 1;
                logT = base + ht;
                if (logT <= logB) {
                    logT = logB + 1;
                }
                leafB = Math.min(leafB, base + ht);
                leafT = Math.max(leafT, base + ht + 2);
                any = true;
            } else if (Math.max(dx, dz) <= 1) {
                leafB = Math.min(leafB, base + ht - 2);
                leafT = Math.max(leafT, base + ht + 2);
                any = true;
            } else if (dx < 2 || dz < 2) {
                /* Outer ring, corners left out. */
                leafB = Math.min(leafB, base + ht - 2);
                leafT = Math.max(leafT, base + ht + 1);
                any = true;
            }
        }
        if (!any) {
            return null;
        }
        if (leafT > leafB) {
            // Leaves never go below this column's ground.
            leafB = Math.max(leafB, groundY + 1);
        }
        if (logT > logB && leafB < logT && leafT > leafB) {
            // On a trunk column the leaves start above the logs, so the two spans do not overlap.
            leafB = Math.max(leafB, logT);
        }
        if (leafT <= leafB) {
            // An empty leaf range becomes 0..0, which column() skips.
            leafT = 0;
            leafB = 0;
        }
        return new int[] { logB, logT, leafB, leafT };
    }
}
