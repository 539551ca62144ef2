/*
 * Builds a reproducible island world and answers per-column queries about it. Each cell of a hex
 * lattice (or of a square one in legacy mode) gets an archipelago, built lazily by archipelago()
 * from the seed and cell hash and then cached. The start cell also gets MainZones, which describe
 * the shape, ridges, villages, bay and lowland weights of the main island. sample(x,z) collects
 * the archipelagos around a point with cellsAround, keeps the island with the highest surface
 * through scan and heightOf, and then applies seabed noise, the paint layer, biome choice and,
 * when any feature setting is on, finish(). Main-island height and biome always read
 * start().zones, so every query that touches the main island first builds the start archipelago.
 */
package dev.archipelago.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Island-world layout: a grid of cells (hexagonal, or square in legacy mode), one archipelago
 * per cell. Each archipelago is one big island surrounded by smaller ones; the cell at the
 * origin holds the main island with its villages, mountains, rivers and lakes. For every query
 * the height is the maximum over every landmass that is near enough.
 *
 * <p>Everything is derived from the world seed and the cell coordinates, so the map is
 * reproducible across restarts.
 */
public final class ArchipelagoLayout {

    /** Sea level. */
    public static final int SEA = 63;

    /**
     * These values match Settings.shape and MainZones.shape; build clamps the setting into 0..4
     * before it stores it in the zones.
     */
    public static final int SHAPE_NATURAL = 0;
    public static final int SHAPE_ELONGATED = 1;
    public static final int SHAPE_HORSESHOE = 2;
    public static final int SHAPE_DONUT = 3;
    public static final int SHAPE_DEFRAG = 4;

    /** Default values of the extra settings. Key = the setting key. */
    public static final Map<String, Integer> DEFAULTS = Map.ofEntries(
        Map.entry("beach_width", 8), Map.entry("coast_slope", 50), Map.entry("bay_depth", 40),
        Map.entry("split_count", 3), Map.entry("strait", 12), Map.entry("size_1", 100),
        Map.entry("size_2",60), Map.entry("size_3",45), Map.entry("size_4",35), Map.entry("size_5",30),
        Map.entry("split_angle", 0), Map.entry("pshape_1", 0), Map.entry("pshape_2", 0),
        Map.entry("pshape_3", 0), Map.entry("pshape_4", 0), Map.entry("pshape_5", 0),
        Map.entry("rot_1", 0), Map.entry("rot_2", 0), Map.entry("rot_3", 0),
        Map.entry("rot_4", 0), Map.entry("rot_5", 0), Map.entry("bay_el", 0), Map.entry("bay_rot", 0), Map.entry("bay_dx", 0), Map.entry("bay_dz", 0), Map.entry("bay_dr", 0), Map.entry("jct_dx", 0), Map.entry("jct_dz", 0),
        Map.entry("chan_rot_1", 0), Map.entry("chan_rot_2", 0), Map.entry("chan_rot_3", 0), Map.entry("chan_rot_4", 0), Map.entry("chan_rot_5", 0),
        Map.entry("chan_ca_1", 0), Map.entry("chan_ca_2", 0), Map.entry("chan_ca_3", 0), Map.entry("chan_ca_4", 0), Map.entry("chan_ca_5", 0),
        Map.entry("chan_cb_1", 0), Map.entry("chan_cb_2", 0), Map.entry("chan_cb_3", 0), Map.entry("chan_cb_4", 0), Map.entry("chan_cb_5", 0),
        Map.entry("chan_w_1", 0), Map.entry("chan_w_2", 0), Map.entry("chan_w_3", 0), Map.entry("chan_w_4", 0), Map.entry("chan_w_5", 0),
        Map.entry("w_forest", 100), Map.entry("w_flower", 0), Map.entry("w_taiga", 0),
        Map.entry("w_cherry", 0), Map.entry("w_swamp", 0), Map.entry("w_savanna", 0),
        Map.entry("w_jungle", 0), Map.entry("w_desert", 0), Map.entry("w_badlands", 0),
        Map.entry("rough", 100), Map.entry("peak", 100),
        Map.entry("hill_scale", 100), Map.entry("coast_wiggle", 100),
        Map.entry("biome_patch", 100), Map.entry("border_blur", 100), Map.entry("seabed", 100), Map.entry("ocean_depth", 100),
        Map.entry("legacy_grid", 0), Map.entry("caves", 100), Map.entry("ravines", 100), Map.entry("cave_biomes", 100), Map.entry("ocean_caves", 0), Map.entry("ocean_mix", 0),
        Map.entry("ocean_coast", 350), Map.entry("dev_mode", 0), Map.entry("far_new", 0), Map.entry("deep_ocean", 0),
        Map.entry("landmarks", 0), Map.entry("modbiome_share", 0),Map.entry("dev_far_profile",0),Map.entry("dev_far_shape",0),Map.entry("lake_count",0),Map.entry("peaks",0),Map.entry("lake_size",100),Map.entry("relief_mode",0),Map.entry("river_mode",0),Map.entry("compass_spread",0),Map.entry("veg_small",0),Map.entry("arch_variety",0),Map.entry("relief_height",100),Map.entry("cliff_coast",0),Map.entry("sea_stacks",0),Map.entry("sky_islands",0),Map.entry("sky_world",0),Map.entry("sky_height",150),Map.entry("overhangs", 0), Map.entry("v1_type",0),Map.entry("v2_type",0),Map.entry("climate",0),Map.entry("shape_auto",0),Map.entry("climate_eff",0),Map.entry("biome_style",0),Map.entry("river_wiggle",0),
        // n_* : per-biome factor for the lowland picker.
        Map.entry("n_forest",100), Map.entry("n_birch",100), Map.entry("n_plains",100), Map.entry("n_dark",100), Map.entry("n_flower",100), Map.entry("n_taiga",100), Map.entry("n_cherry",100), Map.entry("n_swamp",100), Map.entry("n_savanna",100), Map.entry("n_jungle",100), Map.entry("n_desert",100), Map.entry("n_badlands",100));

    /**
     * Same value the shorter Sample constructors put into floor and below, where it marks a column
     * that has no floating underside.
     */
    public static final int NO_FLOOR = Integer.MIN_VALUE;

    /**
     * The settings given to the constructor; every keyed setting is read from it through x().
     */
    final Settings s;

    /**
     * World settings. {@code extra} holds the keyed settings read with {@link #x}; an unset key
     * falls back to {@link #DEFAULTS}. {@code paint} holds the saved paint stroke lines.
     */
    public record Settings(long seed, int mainSize, int spacing, int smallMin, int smallMax,
                           int startIslands, int farIslands, int villages, int shape, int rivers,
                           int riverWidth, int mountains, int plains, int birch, int dark,
                           Map<String, Integer> extra, List<String> paint) {

        /**
         * Paint-free form: the stroke list is empty, so paint() never builds a layer and
         * manualMountains finds no ridges.
         */
        public Settings(long seed, int mainSize, int spacing, int smallMin, int smallMax,
                        int startIslands, int farIslands, int villages, int shape, int rivers,
                        int riverWidth, int mountains, int plains, int birch, int dark,
                        Map<String, Integer> extra) {
            this(seed, mainSize, spacing, smallMin, smallMax, startIslands, farIslands, villages,
                shape, rivers, riverWidth, mountains, plains, birch, dark, extra, List.of());
        }

        /**
         * With Map.of() as extra, every x() call returns the DEFAULTS value.
         */
        public Settings(long seed, int mainSize, int spacing, int smallMin, int smallMax,
                        int startIslands, int farIslands, int villages, int shape, int rivers,
                        int riverWidth, int mountains, int plains, int birch, int dark) {
            this(seed, mainSize, spacing, smallMin, smallMax, startIslands, farIslands, villages,
                shape, rivers, riverWidth, mountains, plains, birch, dark, Map.of(), List.of());
        }

        /**
         * Short form that fixes shape 0 (natural), 3 rivers, river width 9, mountains, plains and
         * birch at 100 and dark at 0.
         */
        public Settings(long seed, int mainSize, int spacing, int smallMin, int smallMax,
                        int startIslands, int farIslands, int villages) {
            this(seed, mainSize, spacing, smallMin, smallMax, startIslands, farIslands, villages,
                0, 3, 9, 100, 100, 100, 0, Map.of(), List.of());
        }

        /**
         * A key present in extra wins even when its value is 0; otherwise the DEFAULTS entry is
         * used, so every key read through x must have an entry there, or the null unboxes and
         * throws. Keys with no default, such as v1_x or spawn_x, are read from extra directly
         * instead.
         */
        public int x(String key) {
            Integer v = extra.get(key);
            return v != null ? v : DEFAULTS.get(key);
        }
    }

    /**
     * MAIN is only the big island of cell (0,0) and SMALL only its smalls; every other cell builds
     * FAR_BIG and FAR_SMALL.
     */
    public enum Kind { MAIN, SMALL, FAR_BIG, FAR_SMALL }

    /** One landmass. Positions in regular world coordinates. */
    public static final class Island {
        public final Kind kind;
        public final int cellX, cellZ;   // archipelago the island belongs to
        public final double cx, cz;      // centre
        public final double radius;      // base radius; the real coastline is wavier
        /**
         * Derived from the cell hash; it fixes the coastline phases and seeds every noise lookup
         * made for this island, so equal seeds give equal terrain.
         */
        public final long seed;
        /**
         * Null for the main island and for the fortress small; code that reads profile checks for
         * null first.
         */
        public final Profiles.Profile profile;
        public final String biome;
        public final boolean fortress;   // first small of the start archipelago

        // Coastline waviness: four sine harmonics with per-island phases.
        private static final double[] AMP = {0.12, 0.09, 0.06, 0.04};
        /**
         * Integer frequencies keep the coastline closed where atan2 wraps at ±π. The amplitudes
         * sum to 0.31, so shapeRadius stays between 0.69 and 1.31 times radius, just inside the
         * 1.32 factor in bound().
         */
        private static final int[] FREQ = {2, 3, 5, 7};
        /**
         * Filled once in the constructor from the island seed and never changed afterwards.
         */
        private final double[] phase = new double[4];
        /** Elongation factor applied to {@link #bound()}. */
        public double stretch = 1.0;
        /**
         * A farShape of 7 is treated as a volcano by buildLandmark and baseBiome.
         */
        public int farShape;
        public int farMountains;
        public int farRivers;
        public int farLakes;
        public boolean farNet;
        /** Character factors for hills, peaks, coast slope and relief lift. */
        public double vHills = 1.0, vPeaks = 1.0, vSlope = 1.0, vLift = 1.0;
        /** Sky islands: lift of this island (0 = grounded). */
        public int skyLift;
        public double farAxis;

        /**
         * Package-private: only build creates islands, and it sets stretch, the character factors
         * and skyLift after construction.
         */
        Island(Kind kind, int cellX, int cellZ, double cx, double cz, double radius, long seed,
               Profiles.Profile profile, String biome, boolean fortress) {
            this.kind = kind;
            this.cellX = cellX;
            this.cellZ = cellZ;
            this.cx = cx;
            this.cz = cz;
            this.radius = radius;
            this.seed = seed;
            this.profile = profile;
            this.biome = biome;
            this.fortress = fortress;
            // Each phase is a hash of the island seed scaled by 2π, so an island rebuilt from the
            // same seed gets the same coastline.
            for (int i = 0; i < 4; i++) phase[i] = Noise.unit(Noise.hash(seed, i, 99)) * Math.PI * 2;
        }

        /** Local coastline radius at this angle (multiplicative waviness around {@link #radius}). */
        public double shapeRadius(double dx, double dz) {
            // Only the direction of (dx,dz) matters, so callers may pass a raw offset or a unit
            // vector. For example, when all four phases are 0 and the angle is 0, every sine is 0,
            // f stays 1 and the result is exactly radius.
            double a = Math.atan2(dz, dx);
            double f = 1.0;
            for (int i = 0; i < 4; i++) f += AMP[i] * Math.sin(FREQ[i] * a + phase[i]);
            return radius * f;
        }

        /** Largest radius this island can reach; also used for spacing checks. */
        public double bound() {
            // Example: radius 400 on an elongated main island (stretch 1.45) gives 400 × 1.32 ×
            // 1.45 = 765.6; small placement and scan both keep clear of this value.
            return radius * 1.32 * stretch;
        }
    }

    /** One polyline river. */
    public static final class River {
        /** (x,z) control points. */
        public final double[][] pts;
        /** half-width per point. */
        public final double[] hw;
        /** Bounding box of the control points. */
        double minX = 1E18, maxX = -1E18, minZ = 1E18, maxZ = -1E18;
        volatile double[] prof;
        /** the river this one joins (null = none) */
        River joinTo;
        int joinIdx;
        int[] ord;
        boolean profBad;

        /**
         * The bounding box starts inverted at ±1E18 and only closes once a point is seen; with an
         * empty pts array it stays inverted, so no point lies inside it.
         */
        River(double[][] pts, double[] hw) {
            this.pts = pts;
            this.hw = hw;
            for (double[] p : pts) {
                minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
                minZ = Math.min(minZ, p[1]); maxZ = Math.max(maxZ, p[1]);
            }
        }
    }

    /** Layout of the main island: shape, mountain spine, villages, spawn direction, bay and parts. */
    public static final class MainZones {
        /** Main shape: 0 natural, 1 elongated, 2 horseshoe, 3 donut, 4 split. */
        public int shape;
        /** world-space spine points of the main mountain ridge */
        public double[][] spine;
        /** main ridge width (0 = no ridge) */
        public double mw;
        /** main ridge height factor */
        public double mhf = 1.0;
        /** additional painted mountain ridges */
        public List<Ridge> mtns = List.of();
        /**
         * One world-space {x,z} per village slot; build fills every entry, and plainsMass and
         * villageBiome loop over them without null checks.
         */
        public double[][] villages;
        /** plains influence radius around villages */
        public double plainsR;
        /** spawn direction (unit vector) */
        public double spawnX, spawnZ;
        /** origin offset of the spawn rays */
        public double spawnOx, spawnOz;
        /** split-island model, null for the other shapes */
        Defrag defrag;
        /** horseshoe bay circle */
        public double bayX, bayZ, bayR;
        /** bay elongation and rotation */
        public double bayStretch = 1, bayCos = 1, baySin = 0;
        /** donut plateau radius */
        public double plateauR;
        /** split parts: {cx, cz, baseRadius} per part; null for the other shapes. */
        public double[][] parts;
        /** Lowland biome picker: cumulative weighted {@link #LOW_BASE} shares, the weights, and the n_ factors. */
        double[] lowCum;
        /**
         * Raw lowland weights clamped to zero or more, in LOW_IDS order.
         */
        double[] lowW;
        /**
         * The n_ factors clamped to 0..200, in LOW_IDS order.
         */
        double[] lowN;

        /** signed distance to the bay circle (negative inside) */
        public double bayDist(double x, double z) {
            // Without stretch this is the plain circle distance: with the bay centre at (100,0),
            // bayR 50 and the point (0,0), the result is 100 − 50 = 50. With stretch, the offset
            // is turned by the bay rotation and the along-axis part u is divided by bayStretch, so
            // the zero contour is an ellipse with semi-axis bayR × bayStretch; for stretch 2,
            // rotation 0 and offset (150,0), u is 75 and the result is 75 − bayR.
            double dx = x - bayX, dz = z - bayZ;
            if (bayStretch == 1.0) return Math.hypot(dx, dz) - bayR;
            double u = (dx * bayCos + dz * baySin) / bayStretch;
            double v = -dx * baySin + dz * bayCos;
            return Math.hypot(u, v) - bayR;
        }

        /** shape transform: stretch along a rotated axis */
        double stretch = 1.0, cos = 1.0, sin = 0.0;
        volatile List<River> rivers, net;

        /** world offset -> local */
        double ex(double dx, double dz) { return (dx * cos + dz * sin) / stretch; }
        double ez(double dx, double dz) { return (-dx * sin + dz * cos) * stretch; }
        /** local -> world offset */
        double[] world(double ex, double ez) {
            // Exact inverse of ex/ez: world(ex(d), ez(d)) gives d back, which lets build place
            // spine and village points in the local frame and turn them into world offsets.
            double u = ex * stretch, v = ez / stretch;
            return new double[]{u * cos - v * sin, u * sin + v * cos};
        }

    }

    /** Split-island model: up to five parts separated by channels. */
    static final class Defrag {
        /**
         * Part count; the per-part arrays are sized five, and channelView reads only the first n
         * entries.
         */
        int n;
        double jx, jz, g, R;
        final double[] phi0 = new double[5];
        final double[] phi = new double[5];
        final double[] ex = new double[5];
        final double[] ca = new double[5];
        final double[] cb = new double[5];
        final double[] bendA = new double[5];
        final double[] bendL = new double[5];
        final double[] bendD = new double[5];
        final int[] shape = new int[5];
        final double[] bis = new double[5];
        final double[] axis = new double[5];
        final double[] bayX = new double[5];
        final double[] bayZ = new double[5];
        final double[] bayR = new double[5];
        final double[] holeX = new double[5];
        final double[] holeZ = new double[5];
        final double[] holeR = new double[5];
    }

    /**
     * Built once per cell by build() and shared from the cache. zones is non-null only for the
     * start cell, and profile is null there.
     */
    public static final class Archipelago {
        public final int cellX, cellZ;
        public final double cx, cz;
        public final Profiles.Profile profile;
        public final Island big;
        public final List<Island> smalls;
        public final MainZones zones;

        Archipelago(int cellX, int cellZ, double cx, double cz, Profiles.Profile profile,
                    Island big, List<Island> smalls, MainZones zones) {
            this.cellX = cellX;
            this.cellZ = cellZ;
            this.cx = cx;
            this.cz = cz;
            this.profile = profile;
            this.big = big;
            this.smalls = smalls;
            this.zones = zones;
        }
    }

    /** Result of {@link #sample}. */
    public record Sample(int height, String biome, Island island, int water, int floor,
                         int below, String belowBiome) {
        /** without water */
        public Sample(int height, String biome, Island island) {
            // Water 0 means the column has no river or lake surface above the ground.
            this(height, biome, island, 0);
        }
        public Sample(int height, String biome, Island island, int water) {
            // floor and below at MIN_VALUE with a null belowBiome mark an ordinary grounded
            // column; only finish fills them, for floating land.
            this(height, biome, island, water, Integer.MIN_VALUE, Integer.MIN_VALUE, null);
        }
    }

    /** Relief curves: total rise of the coastal slope, and the lift over depth. */
    static double reliefRise(double radius, double slope) {
        // The result is clamped between 8 and the smaller of 150 − 100·slope and 0.45·radius.
        // Example: radius 200 and slope 0.5 give min(100, 90) = 90. A radius of 10 gives 4.5,
        // which is raised to 8; a slope above 1.42 drives the first term under 8 as well.
        return Math.max(8, Math.min(150 - 100 * slope, 0.45 * radius));
    }
    /**
     * Two smoothed ramps. The first reaches top1 at depth rise, the second climbs from rise up to
     * 0.55·radius and reaches top2. The max(1, …) keeps the second divisor positive when rise
     * already reaches 0.55·radius; in that case the second ramp jumps almost straight to top2 once
     * past rise.
     */
    static double reliefLift(double dd, double rise, double radius, double top1, double top2) {
        double a = Noise.smooth(Math.max(0, Math.min(1, dd / rise)));
        double b = Noise.smooth(Math.max(0, Math.min(1, (dd - rise) / Math.max(1, 0.55 * radius - rise))));
        return top1 * a + top2 * b;
    }

    /** One compass hit: a world position. */
    public record Target(double x, double z, Profiles.Profile profile, int distance) {}

    /**
     * The key packs cellX into the high 32 bits and cellZ, masked to its unsigned value, into the
     * low 32 bits, so negative cells don't collide; centerOf, landmarkOf and stackOf use the same
     * packing.
     */
    private final Map<Long, Archipelago> cache = new ConcurrentHashMap<>();

    /** Square-grid ring of eight neighbour cells; the index picks the ring profile. */
    private static final int[][] RING1 =
        {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    /** Ring cells in hex mode (same eight profile slots as RING1). */
    private static final int[][] RING1_HEX =
        {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, -1}, {-1, 1}, {1, 1}, {-1, -1}};
    /** Hex neighbour offsets. */
    private static final int[][] HEXN =
        {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, -1}, {-1, 1}};

    /** sqrt(3)/2: hex row spacing in lattice units. */
    private static final double H3 = Math.sqrt(3) / 2;

    /** Seeded profile shuffle: the first eight fill the ring. */
    private final List<Profiles.Profile> perm;

    /** Square grid instead of the hex layout. */
    private final boolean legacy;

    /** Archipelago centres, a pure function of (seed, cell). */
    private final Map<Long, double[]> centers = new ConcurrentHashMap<>();

    /**
     * Built in the constructor from the extra map and the modbiome_share setting, and consulted by
     * the biome helpers whenever a modded replacement is possible.
     */
    private final ModBiomes mods;
    /** exclude keys = "ex:" + biome; value bits: 1 small / 2 far */
    public static final String EXCL_PREFIX = "ex:";
    /** excluded biome ids with their exclude bits */
    private final Map<String, Integer> excluded;

    /** feature passes applied in finish() */
    private final int fxRelief, fxCliff, fxStacks, fxSky, fxSkyWorld, fxSkyY;
    /**
     * When false, sample returns before finish, so plain worlds skip all feature passes; fxRelief
     * 100 counts as no scaling.
     */
    private final boolean fxAny;

    /**
     * The literal equals 2π.
     */
    static final double TWO_PI = 6.283185307179586;
    static final double DEFRAG_STRETCH = 1.6;

    public ArchipelagoLayout(Settings settings) {
        this.s = settings;
        this.mods = ModBiomes.of(settings.extra, settings.x("modbiome_share"));
        // Only keys with the ex: prefix and a positive value are kept, stored under the biome id
        // with the prefix removed; the value is the bit mask that isExcluded tests against 1
        // (start smalls) or 2 (far islands).
        Map<String, Integer> ex = new HashMap<>();
        for (Map.Entry<String, Integer> e : settings.extra.entrySet())
            if (e.getKey().startsWith(EXCL_PREFIX) && e.getValue() != null && e.getValue() > 0)
                ex.put(e.getKey().substring(EXCL_PREFIX.length()), e.getValue());
        this.excluded = Map.copyOf(ex);
        // Any legacy_grid value other than exactly 1 selects the hex layout.
        this.legacy = settings.x("legacy_grid") == 1;

        // Seeded profile order for the ring cells.
        List<Profiles.Profile> p = new ArrayList<>(Profiles.ALL);
        // The shuffle uses a Random seeded from the world seed, so the ring profile order is the
        // same on every run of one world.
        Collections.shuffle(p, new Random(Noise.hash(settings.seed, 777, 3)));
        this.perm = p;

        // feature pass parameters
        this.fxRelief = Math.max(100, Math.min(300, settings.x("relief_height")));
        this.fxCliff = settings.x("cliff_coast");
        this.fxSkyWorld = settings.x("sky_world");
        // A sky world turns off sea stacks and sky islands, which leaves fxSkyWorld as the only
        // sky pass that finish runs.
        this.fxStacks = fxSkyWorld > 0 ? 0 : settings.x("sea_stacks");
        this.fxSky = fxSkyWorld > 0 ? 0 : settings.x("sky_islands");
        // Target height of the sky world's sea level, clamped to 100..240; finish lifts land by
        // fxSkyY − 63.
        this.fxSkyY = Math.max(100, Math.min(240, settings.x("sky_height")));
        this.fxAny = fxRelief != 100 || fxCliff > 0 || fxStacks > 0 || fxSky > 0 || fxSkyWorld > 0;
    }

    /** Sky world: all land floats, the rest is void. */
    public boolean skyWorld() { return fxSkyWorld > 0; }

    /** Profile of a far cell: dev override, ring slot, or hashed pick. */
    private Profiles.Profile profileFor(int cellX, int cellZ, long h) {
        // The dev override is a 1-based index into the full profile list; values past its size
        // clamp to the last entry.
        int dev1 = s.x("dev_far_profile");
        if (dev1 > 0) {
            List<Profiles.Profile> all = Profiles.everything();
            return all.get(Math.min(all.size(), dev1) - 1);
        }
        // Ring slots compare absolute cell coordinates, so only cells next to the origin take perm
        // entries. In hex mode the last two slots, (1,1) and (−1,−1), are not among the HEXN
        // neighbours but still take ring profiles.
        int[][] ring = legacy ? RING1 : RING1_HEX;
        for (int i = 0; i < ring.length; i++)
            if (ring[i][0] == cellX && ring[i][1] == cellZ) return perm.get(i);
        // h >>> 33 leaves a non-negative 31-bit value, and floorMod keeps the index in range of
        // the list.
        if (s.x("far_new") > 0) return Profiles.pick(Math.floorMod((int) (h >>> 33), Profiles.TOTAL));
        return Profiles.ALL.get(Math.floorMod((int) (h >>> 33), Profiles.ALL.size()));
    }

    public Settings settings() { return s; }

    /**
     * Rounds to the nearest lattice index. With spacing 1000, v = 499 gives floor(999/1000) = 0
     * and v = 500 gives 1.
     */
    private int cell(double v) {
        return (int) Math.floor((v + s.spacing / 2.0) / s.spacing);
    }

    /**
     * Cached per cell. The origin is fixed at (0,0) with no jitter, so the main island sits at the
     * world origin, and offsets from it double as world coordinates elsewhere.
     */
    private double[] centerOf(int i, int j) {
        long key = (((long) i) << 32) ^ (j & 0xFFFFFFFFL);
        double[] c = centers.get(key);
        if (c != null) return c;
        if (i == 0 && j == 0) c = new double[]{0, 0};
        else {
            // Seeded only by the world seed and the cell, so two threads that compute the same
            // cell store equal arrays.
            Random rnd = new Random(Noise.hash(s.seed, i, j));
            // Jitter is at most 10% of spacing on the square grid and 28% on the hex grid, in each
            // axis.
            double jit = s.spacing * (legacy ? 0.10 : 0.28);
            // Hex rows shift by half a spacing per row and sit √3/2 spacing apart. Example:
            // spacing 1000 and cell (1,2) give the base point (2000, 1732) before jitter.
            double bx = legacy ? i * (double) s.spacing : (i + j / 2.0) * s.spacing;
            double bz = legacy ? j * (double) s.spacing : j * H3 * s.spacing;
            c = new double[]{bx + (rnd.nextDouble() * 2 - 1) * jit,
                             bz + (rnd.nextDouble() * 2 - 1) * jit};
        }
        centers.put(key, c);
        return c;
    }

    /**
     * The cell that owns world point (x,z): the nearest archipelago centre among the 3x3 lattice
     * cells around the point.
     */
    int[] ownerOf(double x, double z) {
        // The legacy path only rounds each axis and ignores jitter, so its owner is the lattice
        // square, not the nearest centre.
        if (legacy) return new int[]{cell(x), cell(z)};
        // Inverts the hex lattice to the nearest base cell: row first, then the column with that
        // row's half-spacing skew. Example: spacing 1000 and point (600,0) give j0 = floor(0 +
        // 0.5) = 0 and i0 = floor(0.6 + 0.5) = 1.
        int j0 = (int) Math.floor(z / (H3 * s.spacing) + 0.5);
        int i0 = (int) Math.floor(x / s.spacing - j0 / 2.0 + 0.5);
        int[] best = null;
        double bd = Double.POSITIVE_INFINITY;
        // Jitter of up to 0.28 spacing can move a centre past the base cell's boundary, so the
        // nearest of the nine surrounding jittered centres is chosen. With equal distances the
        // first one found wins, because the test is strict.
        for (int dj = -1; dj <= 1; dj++)
            for (int di = -1; di <= 1; di++) {
                double[] c = centerOf(i0 + di, j0 + dj);
                double d = (x - c[0]) * (x - c[0]) + (z - c[1]) * (z - c[1]);
                if (d < bd) {
                    bd = d;
                    best = new int[]{i0 + di, j0 + dj};
                }
            }
        return best;
    }

    /**
     * The archipelagos whose islands can reach world point (x,z): the owner + its hex
     * neighbours, plus the start cell if not already among them (legacy: the 3x3 square block).
     */
    List<int[]> cellsAround(double x, double z) {
        // The owner always comes first in the list, so sampleRaw checks it first; scan's strict
        // comparison keeps the earliest island when heights tie.
        int[] o = ownerOf(x, z);
        List<int[]> out = new ArrayList<>();
        if (legacy) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) out.add(new int[]{o[0] + dx, o[1] + dz});
            return out;
        }
        out.add(o);
        // The owner plus its six hex neighbours give seven cells.
        for (int[] n : HEXN) out.add(new int[]{o[0] + n[0], o[1] + n[1]});
        boolean hasStart = false;
        for (int[] c : out) if (c[0] == 0 && c[1] == 0) hasStart = true;
        // The start cell is appended when it is not already among them, so the main island always
        // competes for the surface; heightOf then returns the sea floor cheaply when the point is
        // far from it.
        if (!hasStart) out.add(new int[]{0, 0});
        return out;
    }

    /**
     * computeIfAbsent builds each cell at most once per layout and caches it for the layout's
     * lifetime; the cache is never cleared.
     */
    public Archipelago archipelago(int cellX, int cellZ) {
        long key = (((long) cellX) << 32) ^ (cellZ & 0xFFFFFFFFL);
        return cache.computeIfAbsent(key, k -> build(cellX, cellZ));
    }

    /**
     * Every value comes from the seed and the cell, and the order of the rnd calls is part of the
     * layout. Adding, removing or reordering a draw shifts every later value and changes every far
     * archipelago of an existing seed.
     */
    private Archipelago build(int cellX, int cellZ) {
        long h = Noise.hash(s.seed, cellX, cellZ);
        Random rnd = new Random(h);

        boolean start = cellX == 0 && cellZ == 0;
        double[] ctr = centerOf(cellX, cellZ);
        double cx = ctr[0], cz = ctr[1];
        // Far cells skip two rolls before sizing.
        if (!start) {
            rnd.nextDouble();
            rnd.nextDouble();
        }

        double mainR = s.mainSize / 2.0;
        Profiles.Profile profile = start ? null : profileFor(cellX, cellZ, h);
        // Far big islands get 25%–50% of the main radius. With mainSize 800 (mainR 400) they
        // measure 100 to 200.
        double bigR = start ? mainR : mainR * (0.25 + 0.25 * rnd.nextDouble());

        Island big = new Island(
            start ? Kind.MAIN : Kind.FAR_BIG,
            cellX, cellZ, cx, cz, bigR, Noise.mix(h ^ 0x1234),
            profile,
            start ? "minecraft:forest" : profile.primary(),
            false);

        if (!start) FarIslands.init(big, s.mainSize, s.x("far_new") > 0, s.x("dev_far_shape"), s.x("river_mode") > 0, s.x("river_mode") > 1);
        if (!start && s.x("arch_variety") > 0) FarIslands.character(big, s.x("arch_variety") / 100.0);
        // Seeded orientation of the main island's shape features.
        double aMain = Noise.unit(Noise.hash(s.seed, 1, 7)) * Math.PI * 2;
        double[][] parts = null;
        Defrag defrag = null;
        // The elongated main island widens its bound by 1.45, so smalls are pushed out past the
        // long axis.
        if (start && s.shape == SHAPE_ELONGATED) big.stretch = 1.45;   // elongated
        if (start && s.shape == SHAPE_DEFRAG) {  // split island
            defrag = buildDefrag(big, mainR, aMain);
            parts = defragStats(big, defrag, false);
            boolean longPart = false;
            for (int i = 0; i < defrag.n; i++) if (defrag.shape[i] == 1) longPart = true;
            big.stretch = longPart ? DEFRAG_STRETCH : 1.0;  // any elongated part widens the bound
        }

        List<Island> all = new ArrayList<>();
        all.add(big);
        List<Island> smalls = new ArrayList<>();

        // Far cells take farIslands minus 0..2, but at least 3. With farIslands 4 that is 2..4,
        // raised to 3, so the count is 3 or 4; the start cell uses startIslands as given.
        int count = start ? s.startIslands : Math.max(3, s.farIslands - rnd.nextInt(3));
        // Smalls land in a ring from the big island's bound + 70 out to bound + 700 (start) or +
        // 450 (far).
        double minD = big.bound() + 70;
        double maxD = big.bound() + (start ? 700 : 450);

        // Start-ring smalls take the ring profiles in a shuffled order.
        List<Profiles.Profile> order = new ArrayList<>(perm.subList(0, RING1.length));
        // The eight ring profiles are reshuffled with this cell's rnd, so start smalls don't
        // simply copy the ring cells' order.
        Collections.shuffle(order, rnd);

        // After 600 attempts the loop gives up, so a crowded cell can end up with fewer smalls
        // than count, fortress included.
        for (int tries = 0; tries < 600 && smalls.size() < count; tries++) {
            // The first small placed in the start cell is the fortress; it always has the full
            // smallMax size and the forest biome.
            boolean fortress = start && smalls.isEmpty();
            double size = fortress ? s.smallMax : s.smallMin + rnd.nextDouble() * (s.smallMax - s.smallMin);
            double r = size / 2.0;
            double ang = rnd.nextDouble() * Math.PI * 2;
            // The small's own reach of 1.3·r is added after minD, so it never overlaps the inner
            // ring edge. Example: minD 600 and r 30 give 639 plus a random share of max(1, maxD −
            // minD − 39).
            double dist = minD + r * 1.3 + rnd.nextDouble() * Math.max(1, maxD - minD - r * 1.3);
            double x = cx + Math.cos(ang) * dist;
            double z = cz + Math.sin(ang) * dist;

            boolean ok = true;
            for (Island o : all) {
                double dx = o.cx - x, dz = o.cz - z;
                double lim = o.bound() + r * 1.32 + 35;    // both bounds plus a gap
                if (dx * dx + dz * dz < lim * lim) {
                    ok = false;
                    break;
                }
            }
            if (!ok) continue;

            Profiles.Profile p;
            String biome;
            if (start) {
                // The profile index is the number of smalls already placed. The fortress is index
                // 0, so the next small takes order[1] and the eighth non-fortress small takes
                // order[0] only after wrapping.
                p = fortress ? null : order.get(smalls.size() % order.size());
                biome = fortress ? "minecraft:forest" : p.primary();
            } else {
                p = profile;
                // The primary biome joins the secondary pool once, so each entry has the same
                // chance.
                List<String> pool = new ArrayList<>(profile.secondary());
                pool.add(profile.primary());
                biome = pool.get(rnd.nextInt(pool.size()));
                // About one in twelve far smalls may take a modded island biome.
                if (mods.any(13)
                        && Noise.unit(Noise.hash(s.seed, cellX * 7919L + smalls.size(), cellZ * 104729L + 0x4d49)) < 1.0 / 12) {
                    String mi = mods.pickIsland(profile.cold(),
                        Noise.hash(s.seed, cellX ^ 0x4d4a, cellZ * 31L + smalls.size()) >>> 33);
                    if (mi != null) biome = mi;
                }
            }
            // The per-small seed mixes the cell hash with the small's index, so smalls get
            // distinct coastlines and noise fields.
            Island is = new Island(
                start ? Kind.SMALL : Kind.FAR_SMALL,
                cellX, cellZ, x, z, r, Noise.mix(h + smalls.size() * 31L + 7),
                p, biome, fortress);
            // Smalls share the big island's character factors.
            is.vHills = big.vHills;
            is.vPeaks = big.vPeaks;
            is.vSlope = big.vSlope;
            is.vLift = big.vLift;
            smalls.add(is);
            all.add(is);
        }

        MainZones zones = null;
        if (start) {
            zones = new MainZones();
            // Clamped to 0..4, so an unknown shape value in the settings falls to the nearest end
            // of that range.
            zones.shape = Math.max(0, Math.min(4, s.shape));
            // Split island: part 0 defines the frame for the spine and villages.
            zones.parts = parts;
            zones.defrag = defrag;
            // The frame angle for the spine, villages and spawn. A split island uses part 0's
            // bisector turned by π; the other shapes use the seeded angle aMain.
            double a = defrag != null ? defrag.bis[0] + Math.PI : aMain;
            double ox = defrag != null ? parts[0][0] : 0, oz = defrag != null ? parts[0][1] : 0;
            // rb is the radius all polar offsets scale with: part 0's base radius on a split
            // island, otherwise half of mainSize.
            double rb = parts != null ? parts[0][2] : mainR;
            // Elongated: stretch along an axis rotated 0.7 rad from a.
            if (zones.shape == SHAPE_ELONGATED) {
                zones.stretch = 1.45;
                zones.cos = Math.cos(a + 0.7);
                zones.sin = Math.sin(a + 0.7);
            }
            // The mountains setting scales ridge width by a factor held between 0.4 and 2.
            double mf = Math.max(0.4, Math.min(2.0, s.mountains / 100.0));
            // Ridge width scales with rb but has a floor. Example: natural shape, rb 400 and
            // mountains 100 give max(60, 55) × 1 = 60; a donut with rb 400 gives max(52, 38) = 52.
            // mountains at 0 or below removes the ridge (mw 0).
            zones.mw = s.mountains <= 0 ? 0 : Math.max(rb * (zones.shape == SHAPE_DONUT ? 0.13 : 0.15),
                (zones.shape == SHAPE_DONUT ? 38.0 : 55.0)) * mf;
            // Example: rb 400 gives max(65, 68) = 68 blocks of plains influence around each
            // village.
            zones.plainsR = Math.max(65, rb * 0.17);
            // The villages setting is clamped to the size cap: mainSize 400 allows at most one
            // village, whatever is asked.
            int n = Math.max(0, Math.min(villageCap(s.mainSize), s.villages));
            // Spine and village positions in polar form, mapped to world by world().
            List<double[]> spinePolar = new ArrayList<>();   // {phi, localR/rb}
            double[][] villagePolar = new double[n][];
            // The default spawn direction points away from the ridge arc at angle a.
            double spawnA = a + Math.PI;
            // Split island: spawn rays start at the junction.
            if (defrag != null) { zones.spawnOx = defrag.jx; zones.spawnOz = defrag.jz; }
            switch (zones.shape) {
                case SHAPE_DONUT: // donut: ring ridge, villages on the central plateau
                    // Thirteen points from i = 0 to 12 put the last point on the first one, which
                    // closes the ring ridge at 0.62 rb.
                    for (int i = 0; i <= 12; i++)
                        spinePolar.add(new double[]{a + 2 * Math.PI * i / 12, 0.62});
                    zones.plateauR = rb * 0.46;
                    for (int i = 0; i < n; i++)
                        villagePolar[i] = n == 1 ? new double[]{a, 0.20}
                            : new double[]{a + Math.PI * i, 0.25};
                    break;
                case SHAPE_HORSESHOE: { // horseshoe: a bay circle cuts into the island, the ridge runs opposite
                    double b0 = a;
                    // bay_depth (10..100) sets how far the bay circle reaches into the island.
                    double p = Math.max(10, Math.min(100, s.x("bay_depth"))) / 100.0;
                    // The bay circle's near edge is inner and its centre lies inner + radius along
                    // b0. Example: bay_depth 40 gives p 0.4, inner 0.3736 rb, radius 0.588 rb and
                    // centre 0.9616 rb; bay_depth 100 gives inner −0.8 rb, so the bay reaches past
                    // the island centre.
                    double inner = rb * (1.156 - 1.956 * p);
                    double radius = rb * (0.30 + 0.72 * p);
                    double centre = inner + radius;
                    // These coordinates are offsets from the island centre, because mainDepth
                    // passes local offsets to bayDist; the manual nudges are clamped to ±4000 and
                    // the radius to at least 20.
                    zones.bayX = Math.cos(b0) * centre
                        + Math.max(-4000, Math.min(4000, s.x("bay_dx")));
                    zones.bayZ = Math.sin(b0) * centre
                        + Math.max(-4000, Math.min(4000, s.x("bay_dz")));
                    zones.bayR = Math.max(20, radius + Math.max(-2000, Math.min(2000, s.x("bay_dr"))));
                    // bay_el 0..300 gives an elongation of 1 to 4.
                    zones.bayStretch = 1.0 + Math.max(0, Math.min(300, s.x("bay_el"))) / 100.0;
                    zones.bayCos = Math.cos(Math.toRadians(s.x("bay_rot")));
                    zones.baySin = Math.sin(Math.toRadians(s.x("bay_rot")));
                    // Ridge points on the dry chords opposite the bay.
                    for (double off : new double[]{-1.1, -0.55, 0, 0.55, 1.1}) {
                        // landMid measures angles from the bay direction, so π + off points away
                        // from the bay. Example with p 0.4 and off 0: exit = −0.9616 rb + 0.588 rb
                        // < 0, clamped to 0, so the ridge point lands at 0.425 rb; a rate of −1
                        // drops that point.
                        double rr = landMid(centre, radius, Math.PI + off, rb);
                        if (rr > 0) spinePolar.add(
                            new double[]{b0 + Math.PI + off, rr / rb});
                    }
                    if (spinePolar.size() < 2) {              // too few dry chords: symmetric ridge fallback
                        spinePolar.clear();
                        spinePolar.add(new double[]{b0 + Math.PI - 0.3, 0.60});
                        spinePolar.add(new double[]{b0 + Math.PI + 0.3, 0.60});
                    }
                    // The first village uses +off and every later one −off, so two villages sit on
                    // either side of the bay.
                    for (int i = 0; i < n; i++) {
                        double sign = (i == 0) ? 1 : -1;
                        double found = -1, foundOff = 1.2;
                        // The first trial offset with at least 25 blocks of dry chord wins; if
                        // none has, the village goes to 0.5 rb at offset 1.2.
                        for (double off : new double[]{1.2, 1.5, 0.9, 1.8}) {
                            double rr = landMid(centre, radius, off, rb);
                            if (rr > 0) { found = rr; foundOff = off; break; }
                        }
                        villagePolar[i] = new double[]{b0 + sign * foundOff,
                            found > 0 ? (found / rb) : 0.5};
                    }
                    spawnA = p <= 0.55 ? b0 : b0 + Math.PI; // shallow bays: spawn on the bay side
                    break;
                }
                // natural, elongated and split: a short ridge arc near a, villages spread around it
                default:
                    // Four points bend from 0.22 rb out to 0.52 rb and back to 0.36 rb over about
                    // 0.78 rad around a.
                    spinePolar.add(new double[]{a - 0.40, 0.22});
                    spinePolar.add(new double[]{a - 0.05, 0.40});
                    spinePolar.add(new double[]{a + 0.18, 0.52});
                    spinePolar.add(new double[]{a + 0.38, 0.36});
                    for (int i = 0; i < n; i++)
                        villagePolar[i] = new double[]{a + 2 * Math.PI / 3 * (i + 1), 0.40};
                    break;
            }
            // world() turns the polar points into offsets on the possibly stretched frame; since
            // the main island's centre is the world origin, those offsets are world coordinates.
            // The ox/oz shift then moves them onto part 0 of a split island.
            zones.spine = new double[spinePolar.size()][];
            for (int i = 0; i < zones.spine.length; i++) {
                double[] sp = spinePolar.get(i);
                zones.spine[i] = zones.world(
                    Math.cos(sp[0]) * rb * sp[1], Math.sin(sp[0]) * rb * sp[1]);
                zones.spine[i][0] += ox;
                zones.spine[i][1] += oz;
            }
            // Painted mountain strokes: the one marked main replaces the spine, the rest add ridges.
            ManualMountains mm = manualMountains();
            // A painted main ridge replaces the generated spine, width and height factor
            // altogether; the other painted ridges only add to them.
            if (mm.main != null) {
                zones.spine = mm.main.pts();
                zones.mw = mm.main.mw();
                zones.mhf = mm.main.hf();
            }
            zones.mtns = mm.list;
            zones.villages = new double[n][];
            // Village search: per part on split islands, by land depth clear of the ridge on
            // reshaped horseshoes; otherwise the polar points.
            double[][] searched = defrag != null ? defragVillages(big, zones, defrag, parts, n)
                : zones.shape == SHAPE_HORSESHOE && (s.x("bay_depth") > 50 || s.x("bay_dx") != 0
                    || s.x("bay_dz") != 0 || s.x("bay_dr") != 0 || s.x("bay_el") != 0)
                    ? searchVillages(big, zones, rb, n) : null;
            for (int i = 0; i < n; i++) {
                // A null entry from the search falls back to the polar point for that slot.
                if (searched != null && searched[i] != null) {
                    zones.villages[i] = searched[i];
                    continue;
                }
                zones.villages[i] = zones.world(
                    Math.cos(villagePolar[i][0]) * rb * villagePolar[i][1],
                    Math.sin(villagePolar[i][0]) * rb * villagePolar[i][1]);
            }
            // Explicit v<n>_x / v<n>_z settings override the village position.
            for (int i = 0; i < n; i++) {
                // Both coordinates must be present; a lone v<n>_x or v<n>_z is ignored.
                Integer vx = s.extra.get("v" + (i + 1) + "_x");
                Integer vz = s.extra.get("v" + (i + 1) + "_z");
                if (vx != null && vz != null) zones.villages[i] = new double[]{vx, vz};
            }
            // Spawn direction as a unit vector in world space.
            if (defrag != null) spawnA = defrag.bis[0];
            // world() stretches the direction, so it is normalised afterwards. With stretch 1.45
            // and rotation 0, (1,0) becomes (1.45,0), which has length 1.45 and normalises back to
            // (1,0).
            double[] dir = zones.world(Math.cos(spawnA), Math.sin(spawnA));
            double len = Math.hypot(dir[0], dir[1]);
            zones.spawnX = dir[0] / len;
            zones.spawnZ = dir[1] / len;
            // Lowland picker: cumulative LOW_BASE shares scaled by the weights, plus the n_ factors.
            int[] weights = lowlandWeights();
            zones.lowCum = new double[LOW_IDS.length];
            zones.lowW = new double[LOW_IDS.length];
            zones.lowN = new double[LOW_IDS.length];
            // Each share is LOW_BASE × weight/100, summed in LOW_IDS order. With weights 100 for
            // forest, birch and plains and 0 for the rest, lowCum runs 56, 74, 87 and then stays
            // at 87. LOW_BASE_SUM (179) is the total only when all weights are 100.
            double acc = 0;
            for (int i = 0; i < LOW_IDS.length; i++) {
                zones.lowW[i] = Math.max(0, weights[i]);
                zones.lowN[i] = Math.max(0, Math.min(200, s.x("n_" + LOW_KEYS[i])));
                acc += LOW_BASE[i] * Math.max(0, weights[i]) / 100.0;
                zones.lowCum[i] = acc;
            }
        }

        // Sky lifts are assigned after all islands are placed.
        floatIslands(big, smalls, start);

        return new Archipelago(cellX, cellZ, cx, cz, profile, big, smalls, zones);
    }

    /**
     * Village positions on a reshaped horseshoe: the deepest land clear of the ridge first,
     * the others at least 0.45 rb away from it.
     */
    private double[][] searchVillages(Island big, MainZones zz, double rb, int n) {
        // Returns null for zero villages, which makes build use the polar points.
        if (n == 0) return null;
        double[][] out = new double[n][];
        // Relax the ridge clearance step by step until candidates exist.
        for (double relax : new double[]{1.3, 0.9, 0.0}) {
            double bestDepth = -1e9;
            double[] first = null;
            List<double[]> cands = new ArrayList<>();
            // A 20-block grid over ±1.3 rb around the origin, which is the main island's centre;
            // depth is the smaller of the distance to the coast and the distance to the bay edge.
            for (double x = -rb * 1.3; x <= rb * 1.3; x += 20)
                for (double z = -rb * 1.3; z <= rb * 1.3; z += 20) {
                    double depth = Math.min(big.shapeRadius(x, z) - Math.hypot(x, z),
                        zz.bayDist(x, z));
                    if (depth < 12) continue;                // too close to the coast or bay
                    if (zz.mw > 0 && distToPolyline(x, z, zz.spine) < zz.mw * relax + zz.plainsR * 0.5) continue;
                    cands.add(new double[]{x, z, depth});
                }
            // Deepest first: the first village takes the deepest spot.
            cands.sort((a, b) -> Double.compare(b[2], a[2]));
            if (cands.isEmpty()) continue;
            first = cands.get(0);
            out[0] = new double[]{first[0], first[1]};
            // Every later village takes the deepest candidate at least 0.45 rb from the first;
            // distances between later villages themselves are not checked.
            for (int i = 1; i < n; i++) {
                for (double[] c : cands)
                    if (Math.hypot(c[0] - first[0], c[1] - first[1]) >= rb * 0.45) { out[i] = new double[]{c[0], c[1]}; break; }
                if (out[i] == null) {    // none far enough: take the farthest
                    double[] far = first;
                    for (double[] c : cands)
                        if (Math.hypot(c[0] - first[0], c[1] - first[1])
                            > Math.hypot(far[0] - first[0], far[1] - first[1])) far = c;
                    out[i] = new double[]{far[0], far[1]};
                }
            }
            return out;
        }
        // Reached only when all three passes find no candidate; the caller then falls back to the
        // polar points.
        return null;
    }

    /**
     * The strait setting, clamped to 4..300.
     */
    double strait() { return Math.max(4, Math.min(300, s.x("strait"))); }

    /** Split-island helpers, implemented in {@link SplitIsland}. */
    private Defrag buildDefrag(Island big, double mainR, double aMain) { return split.buildDefrag(big, mainR, aMain); }
    private double defragDepth(Island is, Defrag d, double dx, double dz, double n, boolean plain) { return split.defragDepth(is, d, dx, dz, n, plain); }
    /** Which part a point belongs to. */
    private int partAt(Island is, Defrag d, double dx, double dz) { return split.partAt(is, d, dx, dz); }
    private double[][] defragStats(Island big, Defrag d, boolean plain) { return split.defragStats(big, d, plain); }
    private double[][] defragVillages(Island big, MainZones zz, Defrag d, double[][] parts, int n) { return split.defragVillages(big, zz, d, parts, n); }

    /**
     * Field initializers run before the constructor body assigns s, so this helper, like the later
     * cells, lakes, rocks, oceans and rivers helpers, receives the layout while its settings are
     * still unset.
     */
    private final SplitIsland split = new SplitIsland(this);

    /** Midpoint between where a ray at angle theta leaves the bay circle and 0.85 rb, or -1 if
     *  that span is shorter than 25 blocks. */
    private static double landMid(double centre, double radius, double theta, double rb) {
        // Solves the ray from the island centre against the bay circle centred at distance centre
        // along angle 0; exit is the far root. A ray that misses the circle (disc < 0) or meets it
        // only behind the centre gives an exit of 0, so the dry span runs from 0 to 0.85 rb.
        double disc = radius * radius - centre * centre * Math.sin(theta) * Math.sin(theta);
        double exit = disc >= 0 ? centre * Math.cos(theta) + Math.sqrt(disc) : 0;
        exit = Math.max(0, exit);
        double out = 0.85 * rb;
        // Example: rb 400 and exit 0 give (0 + 340)/2 = 170; an exit of 320 leaves under 25 blocks
        // before 340, so the result is −1.
        return exit < out - 25 ? (exit + out) / 2 : -1;
    }

    /** The twelve lowland biomes of the main island's weighted picker. */
    static final String[] LOW_IDS = {
        "minecraft:forest", "minecraft:birch_forest", "minecraft:plains", "minecraft:dark_forest",
        "minecraft:flower_forest", "minecraft:taiga", "minecraft:cherry_grove", "minecraft:swamp",
        "minecraft:savanna", "minecraft:jungle", "minecraft:desert", "minecraft:badlands" };
    /** Base share of each lowland biome. */
    static final double[] LOW_BASE = {56, 18, 13, 10, 8, 12, 8, 10, 12, 12, 12, 8};
    /**
     * Equals the sum of LOW_BASE: 56 + 18 + 13 + 10 + 8 + 12 + 8 + 10 + 12 + 12 + 12 + 8 = 179.
     */
    static final double LOW_BASE_SUM = 179;

    /** Key suffixes for {@link #LOW_IDS}, used by the n_ settings. */
    public static final String[] LOW_KEYS =
        {"forest","birch","plains","dark","flower","taiga","cherry","swamp","savanna","jungle","desert","badlands"};

    /**
     * Computed lazily in seabedRaw. Racing threads compute the same three hashes, and the volatile
     * write publishes the finished array.
     */
    private volatile long[] sbSeeds;
    private volatile Paint paintLayer;
    /**
     * Set only after paintLayer is assigned, so a thread that reads true in paint() also sees the
     * layer.
     */
    private volatile boolean paintBuilt;

    /** The twelve lowland weights in {@link #LOW_IDS} order. */
    private int[] lowlandWeights() {
        // w_forest and the other w_ keys come from the keyed settings, while birch, plains and
        // dark come from the record's own fields.
        return new int[]{ s.x("w_forest"), s.birch, s.plains, s.dark, s.x("w_flower"),
            s.x("w_taiga"), s.x("w_cherry"), s.x("w_swamp"), s.x("w_savanna"), s.x("w_jungle"),
            s.x("w_desert"), s.x("w_badlands") };
    }

    /** The start archipelago at cell (0,0). */
    public Archipelago start() {
        return archipelago(0, 0);
    }

    /** The fortress small of the start archipelago (or null if none this seed). */
    public Island fortressIsland() {
        // Null when the start cell has zero startIslands or no placement succeeded in 600 tries.
        for (Island is : start().smalls) if (is.fortress) return is;
        return null;
    }

    /** Village slots by main-island size: one below 500, two from 500 on. */
    public static int villageCap(int mainSize) { return mainSize < 500 ? 1 : 2; }

    /** Lake slots by main-island size. */
    public static int lakeCap(int mainSize) {
        // Example: mainSize 1200 falls in the 1000..1999 band and gets 8 lake slots.
        return mainSize < 500 ? 2 : mainSize < 1000 ? 5 : mainSize < 2000 ? 8 : 12;
    }

    /** River slots by main-island size. */
    public static int riverCap(int mainSize) {
        return mainSize < 500 ? 1 : mainSize < 1000 ? 3 : mainSize < 2000 ? 5 : 8;
    }

    /** Village positions of the main island. */
    public double[][] villageSites() {
        // Builds the start archipelago on first use.
        return start().zones.villages;
    }

    /** Channel parameters of a split island: header {n, jx, jz, g, R}, then per channel
     *  {phi, phi0, ex, ca, cb}. Null when the main island is not split. */
    public double[][] channelView() {
        // Row 0 is the header and row 1 + k holds channel k, so callers read rows 1..n.
        Defrag d = start().zones.defrag;
        if (d == null) return null;
        double[][] out = new double[1 + d.n][];
        out[0] = new double[]{d.n, d.jx, d.jz, d.g, d.R};
        for (int k = 0; k < d.n; k++)
            out[1 + k] = new double[]{d.phi[k], d.phi0[k], d.ex[k], d.ca[k], d.cb[k]};
        return out;
    }

    /** Channel centre-line angle at radius r. */
    public double channelAngle(int k, double r) {
        return SplitIsland.rayAngle(start().zones.defrag, k, r);
    }

    /** Channel angle at radius r without its curve. */
    public double channelBase(int k, double r) {
        Defrag d = start().zones.defrag;
        // Subtracting the curve term from the full ray angle leaves the straight base angle of the
        // channel.
        return SplitIsland.rayAngle(d, k, r) - SplitIsland.curve(d, k, r);
    }

    /** Surface height of one island at (x,z) before seabed, paint and feature passes; 43 far away. */
    double heightOf(Island is, double x, double z) {
        // Returns 43, the same sea-floor value sampleRaw starts from, once a point is past the
        // bound plus warp plus 90, so far islands can never win there.
        double dx = x - is.cx, dz = z - is.cz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Coast warp is 11% of the radius on the main island and 18% elsewhere, capped at 55;
        // radius 200 gives 22 or 36.
        double warp = Math.min(55, is.radius * (is.kind == Kind.MAIN ? 0.11 : 0.18));
        if (dist > is.bound() + warp + 90) return 43;

        if (is.kind == Kind.MAIN) return mainHeight(is, x, z);

        double wave = Math.max(20, Math.min(70, is.radius * 0.8));
        // dEff is the distance moved by up to ±warp of noise, which makes the coastline wavy
        // beyond the harmonic shape.
        double dEff = dist + (Noise.fbm(is.seed + 3, x, z, wave, 3) - 0.5) * 2 * warp;

        if (is.kind == Kind.FAR_BIG) {
            double d = FarIslands.depth(is, dx, dz, dEff - dist);
            // Outside a far big island the sea floor drops 1 block per 5 blocks offshore to at
            // most 17 below 60; inside a lagoon it stops 3.5 below. Example: d = −50 gives 60 − 10
            // = 50, or 56.5 in a lagoon.
            if (d <= 0) return 60 - Math.min(FarIslands.inLagoon(is, dx, dz) ? 3.5 : 17, -d / 5);
            return FarIslands.height(is, x, z, d, s.x("relief_mode") > 0, s.x("coast_slope") / 100.0, s.x("river_mode") > 0, null);
        }

        double r = is.shapeRadius(dx, dz);
        // Offshore of a small island the floor also falls 1 per 5 blocks, down to 43.
        if (dEff >= r) return 60 - Math.min(17, (dEff - r) / 5);
        // Coast width: 12% of radius held to 4..22; e ramps from 0 at the coast to 1 at that
        // depth.
        double cw = Math.max(4, Math.min(22, is.radius * 0.12));
        double e = Noise.smooth(Math.min(1, (r - dEff) / cw));
        double big = (Noise.fbm(is.seed, x, z, 130, 4) - 0.5) * 2;
        double detail = (Noise.fbm(is.seed + 9, x, z, 30, 3) - 0.5) * 2;
        // A dome of up to 4 blocks at the centre, easing toward the coast. Example: at the centre
        // with flat noise the default branch gives 60 + 1 × (7 + 4) = 71.
        double dome = Math.pow(Math.max(0, 1 - dEff / r), 0.7) * 4;
        // rolling hills when the island's hill factor exceeds 1
        double roll = is.vHills > 1.0
            ? (is.vHills - 1.0) * 4 * (1 - Math.abs(2 * Noise.fbm(is.seed + 17, x, z, 40, 3) - 1)) : 0;
        if (s.x("relief_mode") > 0) {
            // Relief mode replaces the default profile: a 3.6-block beach lip over the first 3
            // blocks, then the reliefLift curve, with noise hills fading in over rise.
            double slope = s.x("coast_slope") / 100.0, d = r - dEff, rise = reliefRise(r, slope * is.vSlope);
            double fade = Noise.smooth(Math.max(0, Math.min(1, d / rise)));
            double hs = 60 + 3.6 * Noise.smooth(Math.min(1, d / 3.0)) + reliefLift(d, rise, r, 4.0, 3.0) * is.vLift
                + fade * (2.2 * big + 1.2 * detail) * is.vHills + 0.6 * dome * fade;
            return roll > 0 ? hs + fade * roll : hs;
        }
        double ho = 60 + e * (7 + 4 * big * is.vHills + 2 * detail * is.vHills + dome);
        return roll > 0 ? ho + e * roll : ho;
    }

    /** Whether (x,z) lies well inside the island, away from its coast. */
    private boolean inland(Island is, int x, int z) {
        if (is.kind == Kind.MAIN) {
            double slope = s.x("coast_slope") / 100.0;
            // Coast width scaled by slope: radius 400 and slope 0.5 give max(3, 22 × 1.05) = 23.1,
            // so with beach_width 8 a point counts as inland past 55.1 blocks.
            double cw = Math.max(3, Math.max(4, Math.min(22, is.radius * 0.12)) * (1.8 - 1.5 * slope));
            return mainDepth(is, x, z) > s.x("beach_width") + cw + 24;
        }
        double dx = x - is.cx, dz = z - is.cz;
        if (is.kind == Kind.FAR_BIG)
            return FarIslands.depth(is, dx, dz, 0) > Math.max(4, Math.min(22, is.radius * 0.12)) + 20;
        // A small island's inland test uses the harmonic shape only, without the noise warp, and
        // needs 25 blocks of margin.
        return Math.sqrt(dx * dx + dz * dz) < is.shapeRadius(dx, dz) - 25;
    }

    /** Best island height + the island whose surface wins + the river surface there. */
    private record Raw(double best, Island is, int water) {}

    /** The island with the highest surface at x,z over the nearby cells (+ river water). */
    private Raw sampleRaw(double x, double z) {
        // Starting at 43 means an island must rise above the sea floor value to be chosen at all.
        double best = 43;   // sea floor
        Island bestIs = null;
        for (int[] cc : cellsAround(x, z)) {
            Archipelago a = archipelago(cc[0], cc[1]);
            // scan returns bestIs unchanged unless the big island is strictly higher, so ties keep
            // the earlier island; the height is then refreshed for whichever island won.
            bestIs = scan(a.big, x, z, best, bestIs);
            if (bestIs != null) best = Math.max(best, heightOf(bestIs, x, z));
            for (Island is : a.smalls) {
                // Each small competes against the best so far; when it wins, best becomes its own
                // height.
                Island c = scan(is, x, z, best, bestIs);
                if (c != bestIs) {
                    bestIs = c;
                    best = heightOf(c, x, z);
                }
            }
        }
        int w = 0;
        // River water is only computed for the main island, and for far big islands in relief
        // mode; smalls never carry rivers.
        if (bestIs != null && s.x("river_mode") > 0) {
            if (bestIs.kind == Kind.MAIN) w = mainRiverWater(bestIs, x, z);
            else if (bestIs.kind == Kind.FAR_BIG && s.x("relief_mode") > 0) w = farRiverWater(bestIs, x, z);
        }
        return new Raw(best, bestIs, w);
    }

    /** River water level on a far big island, 0 if none. */
    private int farRiverWater(Island is, double x, double z) {
        // Repeats heightOf's far-big warp so that d matches the coastline used for the surface.
        double dx = x - is.cx, dz = z - is.cz, dist = Math.sqrt(dx * dx + dz * dz);
        double warp = Math.min(55, is.radius * 0.18);
        if (dist > is.bound() + warp + 90) return 0;
        double wave = Math.max(20, Math.min(70, is.radius * 0.8));
        double dEff = dist + (Noise.fbm(is.seed + 3, x, z, wave, 3) - 0.5) * 2 * warp;
        double d = FarIslands.depth(is, dx, dz, dEff - dist);
        if (d <= 0) return 0;
        double[] out = new double[1];
        // FarIslands.height is called with an output slot; the first entry of that slot,
        // truncated, is the water level.
        FarIslands.height(is, x, z, d, true, s.x("coast_slope") / 100.0, true, out);
        return (int) out[0];
    }

    /** River water level on the main island, 0 if none or where a lake cuts deeper. */
    private int mainRiverWater(Island is, double x, double z) {
        // Offshore points have no river.
        if (mainDepth(is, x, z) <= 0) return 0;
        int w = rivers.waterLevel(x, z);
        if (w <= 0) return 0;
        lakes.ensure();
        // Carves the raw surface through the rivers first, and then through the lakes; when the
        // lake cut goes more than 0.01 below that, the lake takes over and the river water is
        // dropped.
        double h1 = rivers.carve(start().zones, x, z, mainHeight(is, x, z, true));
        return lakes.carve(is, x, z, h1) < h1 - 0.01 ? 0 : w;
    }

    /**
     * Seabed relief first, then depth scaling, so ocean_depth also scales the noise.
     */
    private double seabed(double x, double z, double b) {
        return depthScale(seabedRaw(x, z, b));
    }

    /** ocean_depth scales the depth below y 60 (100 = unchanged). */
    private double depthScale(double v) {
        int k = s.x("ocean_depth");
        // Example: ocean_depth 150 and a floor of 50 give 60 − 10 × 1.5 = 45; heights of 60 and
        // above are unchanged.
        if (k == 100 || v >= 60) return v;
        return 60 - (60 - v) * k / 100.0;
    }

    /** Seabed relief noise below y 57. */
    private double seabedRaw(double x, double z, double b) {
        double amp = s.x("seabed") / 100.0;
        // Only floors below 57 get seabed noise; shallows and land pass through unchanged.
        if (amp <= 0 || b >= SEA - 6) return b;
        long[] sd = sbSeeds;
        if (sd == null) {
            sd = new long[]{Noise.hash(s.seed, 111, 1), Noise.hash(s.seed, 112, 1),
                            Noise.hash(s.seed, 113, 1)};
            sbSeeds = sd;
        }
        // The noise weight ramps in over the 14 blocks below 57, so a floor of 43 receives full
        // weight.
        double w = Noise.smooth(Math.max(0, Math.min(1, (SEA - 6 - b) / 14.0)));
        double n = Noise.fbm(sd[0], x, z, 320, 4) - 0.5;
        double m = Noise.fbm(sd[1], x, z, 110, 3) - 0.5;
        double r = 1 - Math.abs(2 * Noise.fbm(sd[2], x, z, 200, 3) - 1);  // ridged
        double d = n * 44 + m * 10 + (r - 0.5) * 10;
        // Positive bumps are halved and the result is capped at 58, so seabed noise never lifts
        // the floor into the surf zone.
        if (d > 0) d *= 0.5;                     // shallows stay shallow
        return Math.min(b + w * d * amp, SEA - 5);
    }

    /** The paint layer, built once from the saved strokes; null when there are none. */
    private Paint paint() {
        // Double-checked build: the volatile flag avoids taking the lock once the layer exists,
        // and the inner check keeps a second thread from building it again.
        if (!paintBuilt) {
            synchronized (this) {
                if (!paintBuilt) {
                    if (!s.paint.isEmpty()) {
                        List<Paint.Stroke> strokes = new ArrayList<>();
                        for (String line : s.paint) { Paint.Stroke st = Paint.Stroke.parse(line); if (st != null) strokes.add(st); }
                        // bpt = a biome point owned by BiomeCells; editor tune tools are skipped
                        Paint pl = new Paint(s, (x, z) -> seabed(x, z, sampleRaw(x, z).best));
                        for (Paint.Stroke st : strokes) {
                            // Biome points and tune strokes are routed away before stamping, so
                            // the layer only holds terrain strokes.
                            if (st.t().equals("bpt")) { addBiomePoint(st); continue; }
                            if (isTuneTool(st.t())) continue;
                            pl.stamp(st);
                        }
                        paintLayer = pl;
                    }
                    // Set even when there are no strokes, so later calls return null without
                    // taking the lock.
                    paintBuilt = true;
                }
            }
        }
        return paintLayer;
    }

    /** The paint layer for live edits, created on demand. */
    private synchronized Paint editorPaint() {
        // Locks the same monitor as paint()'s build block; when no saved strokes exist, an empty
        // layer is created and marked built so later stamps land in it.
        Paint p = paint();
        if (p == null) {
            p = new Paint(s, (x, z) -> seabed(x, z, sampleRaw(x, z).best));
            paintLayer = p;
            paintBuilt = true;
        }
        return p;
    }

    /** Apply one freshly drawn stroke to the live model. */
    public void paintStamp(Paint.Stroke st) {
        if (st.t().equals("bpt")) { addBiomePoint(st); return; }
        // Lake strokes go straight to the lake store; ensure() runs first so generated lakes exist
        // before the painted one is added.
        if (st.t().equals("lake"))   { lakes.ensure(); lakes.add(st); return; }
        // These stroke types do not change the live model when drawn.
        if (st.t().equals("river") || st.t().equals("mtn") || st.t().equals("peak")) return;  // not stamped live
        editorPaint().stamp(st);
    }

    /** Generated lake params for the editor: {x, z, r, depth, noise}; null entries pass through. */
    public List<double[]> lakeGen() {
        List<double[]> out = new ArrayList<>();
        // Null entries are kept so the list positions still line up with the generated lake slots.
        for (Lakes.Lake k : lakes.generatedFor(start().big))
            out.add(k == null ? null : new double[]{k.x(), k.z(), k.r(), k.depth(), k.noise()});
        return out;
    }

    /** Generated peak features for the editor (copies). */
    public List<double[]> peakGen() {
        List<double[]> out = new ArrayList<>();
        // Returns clones, so the editor can change its copies without touching the generated data.
        for (double[] e : rocks.generated(start().big)) out.add(e.clone());
        return out;
    }

    /** Editor tools that the paint layer does not stamp. */
    private static boolean isTuneTool(String t) {
        return t.equals("lake") || t.equals("river") || t.equals("mtn") || t.equals("peak");
    }

    /** Biome point strokes go to the cell-point store. */
    private void addBiomePoint(Paint.Stroke st) { cells.addPoint(st); }

    /** Biome cell-point store. */
    private final BiomeCells cells = new BiomeCells(this);
    /** Lake generation and carving. */
    private final Lakes lakes = new Lakes(this);
    /** Peak feature generation. */
    private final Peaks rocks = new Peaks(this);

    /** Whether volcano far islands can appear in this world. */
    public boolean hasVolcanoes() {
        // Volcano shapes exist with far_new on, or when the dev far shape is forced to 8.
        return s.x("far_new") > 0 || s.x("dev_far_shape") == 8;
    }

    public record Landmark(int x, int z, boolean volcano, String villageBiome) {}
    private final Map<Long, Optional<Landmark>> landmarkCache = new ConcurrentHashMap<>();

    /** The cached landmark of a cell, or null. */
    public Landmark landmarkOf(int cellX, int cellZ) {
        // Same key packing as the archipelago cache. Optional.empty caches a cell without a
        // landmark, so the search never runs twice for it.
        long key = (((long) cellX) << 32) ^ (cellZ & 0xFFFFFFFFL);
        Optional<Landmark> got = landmarkCache.get(key);
        // get and put are separate steps, so two threads may both build a landmark; both get the
        // same result, because it depends only on seed and cell.
        if (got == null) landmarkCache.put(key, got = Optional.ofNullable(buildLandmark(cellX, cellZ)));
        return got.orElse(null);
    }

    /** The landmark whose position lies in this chunk, or null. */
    public Landmark landmarkAtChunk(int chunkX, int chunkZ) {
        if (s.x("landmarks") <= 0) return null;
        // Only the cell that owns the chunk's centre is asked.
        int[] o = ownerOf(chunkX * 16 + 8, chunkZ * 16 + 8);
        Landmark l = landmarkOf(o[0], o[1]);
        return l != null && Math.floorDiv(l.x(), 16) == chunkX && Math.floorDiv(l.z(), 16) == chunkZ
            ? l : null;
    }

    /**
     * Distance is measured in chunks on each axis separately, so radius 1 covers a 3×3 block of
     * chunks around the landmark.
     */
    public boolean nearLandmark(int chunkX, int chunkZ, int radius) {
        if (s.x("landmarks") <= 0) return false;
        int[] o = ownerOf(chunkX * 16 + 8, chunkZ * 16 + 8);
        Landmark l = landmarkOf(o[0], o[1]);
        return l != null
            && Math.abs(Math.floorDiv(l.x(), 16) - chunkX) <= radius
            && Math.abs(Math.floorDiv(l.z(), 16) - chunkZ) <= radius;
    }

    /** The village biome for a profile. */
    static String villageBiomeFor(Profiles.Profile p) {
        // A null profile maps to the empty id and falls to plains.
        String id = p == null ? "" : p.id();
        switch (id) {
            case "desert": return "minecraft:desert";
            case "savanna": case "plateau": return "minecraft:savanna";
            case "snow": case "ice": case "snow_peaks": return "minecraft:snowy_plains";
            case "taiga": case "spruce": return "minecraft:taiga";
            default: return "minecraft:plains";
        }
    }

    private Landmark buildLandmark(int cx, int cz) {
        int pct = s.x("landmarks");
        // The start cell never has a landmark, and neither does any cell while the setting is 0.
        if (pct <= 0 || cx == 0 && cz == 0) return null;

        Island is = archipelago(cx, cz).big;
        if (is.kind != Kind.FAR_BIG) return null;
        boolean volc = is.farShape == FarIslands.VOLCANO;
        // Volcanoes always get one; other far islands keep one with chance pct%. Example: pct 30
        // and a hash unit of 0.25 give 25 < 30, so the landmark is kept.
        if (!volc
            && Noise.unit(Noise.hash(s.seed, cx ^ 0x4c4d, cz ^ 0x4d4b)) * 100 >= pct) return null;

        // Search 16 directions (one ring on volcanoes, seven rings otherwise) for a flat spot
        // between y 65 and 83, judged on five samples 24 blocks apart.
        double a0 = Noise.unit(Noise.hash(s.seed, cx ^ 0x4c4e, cz ^ 0x4d4c)) * Math.PI * 2;
        double r = is.radius;
        double best = Double.MAX_VALUE;
        int bx = 0, bz = 0;
        for (int k = 0; k < 16; k++) {
            double ang = a0 + k * Math.PI / 8;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            int rings = volc ? 1 : 7;
            for (int q = 0; q < rings; q++) {
                // Volcano samples sit halfway between 0.42 r and 0.93 of the local coast radius;
                // other islands try rings from 0.15 r to 0.75 r in steps of 0.10 r.
                double d = volc ? (0.42 * r + 0.93 * is.shapeRadius(ca, sa)) / 2
                    : (0.15 + 0.10 * q) * r;
                double x = is.cx + ca * d, z = is.cz + sa * d;
                double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
                double[][] pts = {{0, 0}, {24, 0}, {-24, 0}, {0, 24}, {0, -24}};
                for (double[] pt : pts) {
                    double h = heightOf(is, x + pt[0], z + pt[1]);
                    lo = Math.min(lo, h);
                    hi = Math.max(hi, h);
                }
                double range = hi - lo;
                // A spot qualifies only if all five samples lie within 65..83 and span at most 5
                // blocks (6 on volcanoes).
                if (lo < 65 || hi > 83 || range > (volc ? 6 : 5)) continue;
                // flattest spot wins; ties lean to the first directions (and the inner rings)
                double score = range * 10 + (volc ? k * 0.1 : (d / r + k * 0.02));
                if (score < best) {
                    best = score;
                    bx = (int) Math.round(x);
                    bz = (int) Math.round(z);
                }
            }
        }
        // Without any qualifying spot the cell has no landmark, and that null is cached by
        // landmarkOf.
        if (best == Double.MAX_VALUE) return null;
        return new Landmark(bx, bz, volc,
            volc ? villageBiomeFor(is.profile) : null);
    }

    /** Whether painted biome points exist (builds the paint layer first). */
    boolean hasBiomePoints() { paint(); return cells.hasPoints(); }

    public double brushWeight(Paint.Stroke st, double cx, double cz, double x, double z) {
        // Goes through editorPaint, so asking for a weight creates an empty layer when none exists
        // yet.
        return editorPaint().brushWeight(st, cx, cz, x, z);
    }

    /** Final column: height, biome, island and water, with seabed, paint and feature passes. */
    public Sample sample(int x, int z) {
        // Order matters: raw island surface, then seabed, then the paint offset (capped at 318),
        // flooring, biome, paint biome fix-ups, river override and finally the feature passes.
        Raw raw = sampleRaw(x, z);
        double best = seabed(x, z, raw.best());
        Paint pl = paint();
        double[] pv = pl == null ? null : pl.eval(x, z);
        if (pv != null) best = Math.min(318, best + pv[0]);
        int h = (int) Math.floor(best);
        String biome = biomeFor(raw.is(), x, z, h);
        if (pv != null) biome = pl.biome(x, z, h, raw.is() == null, paintedCoast(raw.is(), x, z, h, biome, pv[0]), pv);
        int water = 0;
        // River water only takes over where the ground lies below the water level, and it then
        // forces the river biome.
        if (raw.water() > 0 && h < raw.water()) {
            water = raw.water();
            biome = "minecraft:river";
        }
        if (!fxAny) return new Sample(h, biome, raw.is(), water);
        return finish(x, z, h, best, biome, raw.is(), water, pv != null);
    }

    /** Distance inland from the island's coast (negative in the sea). */
    double coastDepth(Island is, double x, double z) {
        // Uses the same warp as heightOf for non-main islands, so its zero crossing follows the
        // coastline drawn there.
        if (is.kind == Kind.MAIN) return mainDepth(is, x, z);
        double dx = x - is.cx, dz = z - is.cz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double warp = Math.min(55, is.radius * 0.18);
        double wave = Math.max(20, Math.min(70, is.radius * 0.8));
        double dEff = dist + (Noise.fbm(is.seed + 3, x, z, wave, 3) - 0.5) * 2 * warp;
        if (is.kind == Kind.FAR_BIG) return FarIslands.depth(is, dx, dz, dEff - dist);
        return is.shapeRadius(dx, dz) - dEff;
    }

    /** Coastal cliff height (0..50) from low-frequency noise. */
    private double cliffHeight(double x, double z) {
        // Noise at or below 0.42 gives no cliff, and at 0.67 or above the full 50 blocks.
        double n = Noise.fbm(s.seed + 5201, x, z, 260, 3);
        return 50 * Noise.smooth(Math.max(0, Math.min(1, (n - 0.42) / 0.25)));
    }

    /**
     * Shared empty result, cached like a real stack so empty cells are not sampled again.
     */
    private static final double[] NONE = new double[0];
    private static final int STACK_CELL = 56;
    private final Map<Long, double[]> stackCache = new ConcurrentHashMap<>();

    /** The sea stack of one stack cell: {x, z, radius, top}, or empty. */
    private double[] stackOf(int ci, int cj) {
        // A cell holds a stack with chance 0.22, or 0.45 when sea_stacks is above 1; its centre is
        // kept within the middle 60% of the 56-block cell, at least 11.2 blocks from any edge.
        long key = (((long) ci) << 32) ^ (cj & 0xFFFFFFFFL);
        double[] c = stackCache.get(key);
        if (c != null) return c;
        double[] out = NONE;
        if (Noise.unit(Noise.hash(s.seed + 5301, ci, cj)) < (fxStacks > 1 ? 0.45 : 0.22)) {
            double cx = (ci + 0.2 + 0.6 * Noise.unit(Noise.hash(s.seed + 5302, ci, cj))) * STACK_CELL;
            double cz = (cj + 0.2 + 0.6 * Noise.unit(Noise.hash(s.seed + 5303, ci, cj))) * STACK_CELL;
            Raw r = sampleRaw(cx, cz);
            double b = seabed(cx, cz, r.best());
            // only in shallow water near an island
            if (r.is() != null && b < 61 && b >= 41) {
                // The top lies between 75 and 108 and is scaled like other land when relief is
                // raised; the radius lies between 2.5 and 7.
                double top = 75 + 33 * Noise.unit(Noise.hash(s.seed + 5305, ci, cj));
                if (fxRelief != 100) top = SEA + (top - SEA) * fxRelief / 100.0;
                out = new double[]{cx, cz, 2.5 + 4.5 * Noise.unit(Noise.hash(s.seed + 5304, ci, cj)), top};
            }
        }
        // The whole cache is cleared once it passes 50000 cells, which bounds memory; cleared
        // cells are recomputed with the same result.
        if (stackCache.size() > 50000) stackCache.clear();
        stackCache.put(key, out);
        return out;
    }

    /**
     * A hash of the island seed and salt k; floatIslands uses distinct salts for each decision.
     */
    private static double fu(Island is, int k) {
        return Noise.unit(Noise.hash(is.seed, k, 301));
    }

    /** Sky islands: assign lifts to whole archipelagos, far big islands and single smalls. */
    private void floatIslands(Island big, List<Island> smalls, boolean start) {
        if (fxSky <= 0) return;
        // Level 1 gives p 0.1, level 2 gives 0.25 and anything higher 0.5.
        double p = fxSky == 1 ? 0.1 : fxSky == 2 ? 0.25 : 0.5;
        // Only far archipelagos can float as a whole, with chance 0.4 p. Their big island and
        // smalls then share one lift of 67..126, and the smalls vary by −8..+7 around it with at
        // least 40.
        boolean whole = !start && fu(big, 5601) < p * 0.4;
        int archLift = 67 + (int) Math.floor(60 * fu(big, 5602));
        // A far big island that is not part of a whole group floats alone with chance 0.7 p; the
        // start big island always stays grounded.
        if (!start)
            big.skyLift = !whole && !(fu(big, 5603) < p * 0.7) ? 0
                : whole ? archLift : 67 + (int) Math.floor(60 * fu(big, 5604));
        for (Island is : smalls) {
            if (is.fortress) continue;
            if (whole) {
                is.skyLift = Math.max(40, archLift - 8 + (int) Math.floor(16 * fu(is, 5605)));
                continue;
            }
            // The fortress never floats; other start smalls float with chance p and far smalls
            // with 0.7 p.
            if (fu(is, 5603) < (start ? p : p * 0.7))
                is.skyLift = 67 + (int) Math.floor(60 * fu(is, 5604));
        }
    }

    /** Underside of a floating island: deeper toward its interior. */
    private int rootFloor(Island is, int top, double d, int x, int z, double deep) {
        // t grows from 0 at the coast to 1 at a depth of one radius (at least 12). The 2.2 power
        // keeps the underside thin near the edge. Example: top 150, deep −55 and t 0.5 give about
        // 146 − 201 × 0.218 ≈ 102, less up to 10 of noise.
        double t = Math.max(0, Math.min(1, d / Math.max(12, is.radius)));
        double bottom = top - 4 - (top - 4 - deep) * Math.pow(t, 2.2)
            - 10 * Noise.fbm(s.seed + 5401, x, z, 30, 3);
        // Clamped to no lower than −62 and at least 3 below the top, so there is always some solid
        // block under the surface.
        return (int) Math.floor(Math.max(-62, Math.min(top - 3, bottom)));
    }

    /** Feature passes: relief scaling, cliffs, sea stacks, sky world and sky islands. */
    private Sample finish(int x, int z, int h, double best, String biome, Island is, int water, boolean painted) {
        int h0 = h;
        // An island column below 63 already tagged as river counts as a lake; without river water
        // it gets a water surface at 63.
        boolean lake = is != null && h < SEA && biome.equals("minecraft:river");
        if (lake && water == 0) water = SEA;
        boolean onLand = is != null && (h >= 60 || water > 0);
        if (fxRelief != 100) {
            // Scales from the unfloored height above 63. Example: fxRelief 200 and best 80.5 give
            // 63 + floor(35) = 98.
            if (h > SEA) h = SEA + (int) Math.floor((best - SEA) * fxRelief / 100.0);
            if (water > SEA) water = SEA + (int) Math.floor((water - SEA) * fxRelief / 100.0);
        }
        double d = Double.NaN;
        if (fxCliff > 0 && onLand) {
            d = coastDepth(is, x, z);
            // The cliff fades in over a depth of 0.5 to 4.5 blocks inland, so the sea edge itself
            // is not raised.
            double c = cliffHeight(x, z) * Noise.smooth(Math.max(0, Math.min(1, (d - 0.5) / 4.0)));
            if (c > 0) {
                h = (int) Math.floor(h + c);
                if (water > 0) water = (int) Math.floor(water + c);
            }
        }
        // raised shore columns lose their beach/ocean biome
        if (is != null && !lake && h >= 64 && h - h0 > 3
                && (biome.contains("beach") || biome.contains("ocean") || biome.contains("shore")))
            biome = biomeFor(is, x, z, Math.max(h0, 69));
        // Stacks are only placed in open water that paint has not touched.
        if (fxStacks > 0 && !painted && h < SEA && water <= 0) {
            int ci = Math.floorDiv(x, STACK_CELL), cj = Math.floorDiv(z, STACK_CELL);
            double hb = -1;
            // A stack's radius is at most 7 × 1.15, far under the 56-block cell, so the 3×3
            // neighbouring cells cover every stack that can reach this column.
            for (int a = -1; a <= 1; a++)
                for (int b = -1; b <= 1; b++) {
                    double[] st = stackOf(ci + a, cj + b);
                    if (st.length == 0) continue;
                    double dist = Math.hypot(x - st[0], z - st[1]);
                    double rr = st[2] * (0.85 + 0.3 * Noise.fbm(s.seed + 5306, x, z, 6, 2));
                    // The top drops 6 blocks from the stack's centre to its noisy rim.
                    if (dist < rr) hb = Math.max(hb, st[3] - 6 * (dist / rr) * (dist / rr));
                }
            if (hb > h) return new Sample(cap((int) Math.floor(hb)), "minecraft:stony_shore", is, 0);
        }
        boolean land = is != null && (h >= SEA || water > 0);
        if (fxSkyWorld > 0) {
            // In a sky world every non-land column is void at −37, with a floor value of −36.
            if (!land) return new Sample(-37, "minecraft:the_void", null, 0, -36, Integer.MIN_VALUE, null);
            if (Double.isNaN(d)) d = coastDepth(is, x, z);
            int lift = fxSkyY - SEA;
            int top = cap(h + lift);
            // Far and start smalls hang 10 below the sea level line at most; big islands hang down
            // to −55.
            double deep = is.kind != Kind.MAIN && is.kind != Kind.FAR_BIG ? -10 : -55;
            return new Sample(top, biome, is, water > 0 ? cap(water + lift) : 0, rootFloor(is, top, d, x, z, deep),
                Integer.MIN_VALUE, null);
        }
        if (fxSky > 0 && land && is.skyLift > 0) {
            if (Double.isNaN(d)) d = coastDepth(is, x, z);
            int top = cap(h + is.skyLift);
            // A floating island's underside stays at 69 or above, and the sea below gets its own
            // floor of 59 minus up to 16 with depth, reported as below with an ocean biome.
            int floor = Math.max(69, rootFloor(is, top, d, x, z, 78));
            int below = (int) Math.floor(59 - Math.min(Math.max(d, 0) * 0.3, 16)
                - 3 * Noise.fbm(s.seed + 5402, x, z, 20, 2));
            return new Sample(top, biome, is, water > 0 ? cap(water + is.skyLift) : 0, floor, below, "minecraft:ocean");
        }
        return new Sample(cap(h), biome, is, water > 0 ? cap(water) : 0);
    }

    /** Lava surface at a point with the feature passes applied, or the negative value when none. */
    public int lavaTop(Island is, int x, int z) {
        // Applies the passes in the same order as finish: relief, cliff, then sky lift, with the
        // cap last.
        int y = FarIslands.lavaTop(is, x, z);
        if (y < 0 || !fxAny) return y;
        if (fxRelief != 100 && y > SEA) y = SEA + (int) Math.floor((y - SEA) * fxRelief / 100.0);
        if (fxCliff > 0) y += (int) Math.floor(cliffHeight(x, z)
            * Noise.smooth(Math.max(0, Math.min(1, (coastDepth(is, x, z) - 0.5) / 4.0))));
        if (fxSkyWorld > 0) y += fxSkyY - SEA; else if (fxSky > 0) y += is.skyLift;
        return cap(y);
    }

    /** Whether a feature pass can lift land or water above the plain terrain. */
    public boolean waterfalls() { return fxRelief != 100 || fxCliff > 0 || fxSkyWorld > 0 || fxSky > 0; }

    /** Soft cap: heights above 260 approach 315. */
    private static int cap(int y) {
        // Example: 315 gives t 55 and 260 + 55 × 55/110 = 287; the result only approaches 315 and
        // never reaches it.
        if (y <= 260) return y;
        double t = y - 260;
        return (int) Math.floor(260 + 55 * t / (t + 55));
    }

    /** The island if it is in reach and higher than best here, else cur. */
    private Island scan(Island is, double x, double z, double best, Island cur) {
        // A squared-distance test against the bound plus 140 avoids evaluating heightOf for
        // islands out of reach.
        double dx = x - is.cx, dz = z - is.cz;
        double lim = is.bound() + 140;
        if (dx * dx + dz * dz > lim * lim) return cur;
        return heightOf(is, x, z) > best ? is : cur;
    }

    private String oceanAt(int x, int z) {
        return oceans.at(x, z);
    }

    /** Biome fix-ups where paint lowered or raised the ground. */
    private String paintedCoast(Island is, int x, int z, int h, String biome, double dh) {
        // Where paint dug a river column more than 4 blocks down below 63, the column becomes
        // ocean (or deep ocean) instead.
        if (h < SEA && dh < -4 && biome.equals("minecraft:river")) return deepen(oceanAt(x, z), h);
        // A lightly painted column at 63..64 becomes a beach, a snowy one when the island's
        // profile is cold.
        if (is != null && h >= SEA && h <= 64 && Math.abs(dh) > 0.5 && !biome.contains("beach")
                && !biome.contains("ocean"))
            return is.profile != null && is.profile.cold() ? "minecraft:snowy_beach" : "minecraft:beach";
        return biome;
    }

    private final Oceans oceans = new Oceans(this);
    /**
     * Equal to the y threshold deepen uses.
     */
    public static final int DEEP_FLOOR = 42;

    /** Deep ocean variant at or below y 42 when deep_ocean is on. */
    private String deepen(String ocean, int h) {
        // Nothing changes above 42 or while deep_ocean is off; unknown ocean ids pass through
        // unchanged.
        if (h > DEEP_FLOOR || s.x("deep_ocean") <= 0) return ocean;
        switch (ocean) {
            case "minecraft:ocean": return "minecraft:deep_ocean";
            case "minecraft:cold_ocean": return "minecraft:deep_cold_ocean";
            case "minecraft:frozen_ocean": return "minecraft:deep_frozen_ocean";
            case "minecraft:warm_ocean": return mods.any(10) ? mods.pickAny(10, 0L) : "minecraft:deep_lukewarm_ocean";
            case "minecraft:lukewarm_ocean": return "minecraft:deep_lukewarm_ocean";
            default: return ocean;
        }
    }

    /** Column biome including modded variants and per-island-kind excludes. */
    private String biomeFor(Island is, int x, int z, int h) {
        String b = biomeForMods(is, x, z, h);
        // Excludes apply only to land columns of start and far smalls and far big islands; the
        // main island and the sea are never filtered.
        if (!excluded.isEmpty() && is != null && is.kind != Kind.MAIN && h >= SEA) {
            // Start smalls test bit 1 and all far islands test bit 2, matching the bits stored
            // from the ex: settings.
            int bit = is.kind == Kind.SMALL ? 1 : 2;
            return isExcluded(b, bit) ? substitute(is, b, bit) : b;
        }
        return b;
    }

    private boolean isExcluded(String b, int bit) {
        Integer e = excluded.get(b);
        return e != null && (e & bit) != 0;
    }

    /** First non-excluded replacement for an excluded biome. */
    private String substitute(Island is, String b, int bit) {
        // Candidates are tried in order: beaches (when replacing a beach), the island's own biome,
        // its profile's biomes, cold fallbacks, then a fixed list. The first one that differs and
        // is not excluded wins; plains is returned even if excluded when nothing passes.
        List<String> c = new ArrayList<>();
        if (b.contains("beach")) {
            c.add("minecraft:beach");
            c.add("minecraft:snowy_beach");
            c.add("minecraft:stony_shore");
        }
        if (is.biome != null) c.add(is.biome);
        if (is.profile != null) {
            c.add(is.profile.primary());
            c.addAll(is.profile.secondary());
        }
        boolean cold = is.profile != null && is.profile.cold();
        if (cold) c.addAll(List.of("minecraft:snowy_plains", "minecraft:snowy_taiga", "minecraft:taiga", "minecraft:grove"));
        c.addAll(List.of("minecraft:plains", "minecraft:forest", "minecraft:meadow", "minecraft:birch_forest",
            "minecraft:taiga", "minecraft:savanna", "minecraft:desert", "minecraft:snowy_plains"));
        for (String id : c)
            if (id != null && !id.equals(b) && !isExcluded(id, bit)) return id;
        return "minecraft:plains";
    }

    /** Base biome with modded river, beach and variant replacements. */
    private String biomeForMods(Island is, int x, int z, int h) {
        String b = baseBiome(is, x, z, h);
        // Without any modded biomes, or over open sea, the base biome is returned unchanged.
        if (mods.isEmpty() || is == null) return b;
        // Below 63 only river columns on hot land can turn modded; every such column takes the
        // same seed-wide pick.
        if (h < SEA)
            return b.equals("minecraft:river") && mods.any(11) && hotLand(is)
                ? mods.pickAny(11, Noise.hash(s.seed, 19794, 7) >>> 33) : b;
        // Beaches on non-sandy land turn modded where low-frequency noise exceeds 0.62.
        if (b.equals("minecraft:beach") && mods.any(12) && !sandyLand(is))
            return Noise.fbm(s.seed + 19802, x, z, 60, 2) > 0.62
                ? mods.pickAny(12, Noise.hash(s.seed, 19778, 9) >>> 33) : b;
        return s.x("modbiome_share") <= 0 ? b : modVariant(is, x, z, b);
    }

    private boolean hotLand(Island is) {
        // The main island's climate comes from climate_eff; values 2 and 4 count as hot and as
        // sandy.
        if (is.kind == Kind.MAIN) {
            int c = s.x("climate_eff");
            return c == 2 || c == 4;
        }
        String id = is.profile == null ? "" : is.profile.id();
        return id.equals("desert") || id.equals("savanna") || id.equals("jungle") || id.equals("badlands")
            || id.equals("plateau") || id.equals("reef");
    }

    private boolean sandyLand(Island is) {
        if (is.kind == Kind.MAIN) {
            int c = s.x("climate_eff");
            return c == 2 || c == 4;
        }
        String id = is.profile == null ? "" : is.profile.id();
        return id.equals("desert") || id.equals("jungle") || id.equals("badlands") || id.equals("reef");
    }

    /** Modded variant of a vanilla biome on Voronoi patches of about 90 blocks, kept away from
     *  villages and landmarks. */
    private String modVariant(Island is, int x, int z, String b) {
        // Only vanilla types 0..9 that have a modded counterpart on this kind of island qualify;
        // the fortress keeps its biome.
        int t = ModBiomes.vanillaType(b);
        boolean main = is.kind == Kind.MAIN;
        if (t < 0 || t >= 10 || is.fortress || !mods.has(t, main)) return b;
        if (main) {
            // Reads the cache directly under key 0 (cell 0,0) instead of calling start(), so this
            // check never builds the start archipelago.
            Archipelago st = cache.get(0L);
            double[][] vs = st != null && st.zones != null ? st.zones.villages : null;
            if (vs != null)
                for (double[] v : vs)
                    if (v != null && Math.hypot(x - v[0], z - v[1]) < 150) return b;
        } else if (is.kind == Kind.FAR_BIG && s.x("landmarks") > 0) {
            Landmark lm = landmarkOf(is.cellX, is.cellZ);
            if (lm != null && Math.hypot(x - lm.x(), z - lm.z()) < 150) return b;
        }
        // Voronoi on a 90-block grid: each grid square has one point in its middle 60%, and the
        // nearest of the nine around the column picks the patch.
        double px = x / 90.0, pz = z / 90.0;
        long fx = (long) Math.floor(px), fz = (long) Math.floor(pz);
        double best = Double.MAX_VALUE;
        long bx = 0, bz = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                long cx = fx + dx, cz = fz + dz;
                double qx = cx + 0.2 + 0.6 * Noise.unit(Noise.hash(s.seed, cx ^ 0x4d44L, cz ^ 0x4d45L));
                double qz = cz + 0.2 + 0.6 * Noise.unit(Noise.hash(s.seed, cx ^ 0x4d46L, cz ^ 0x4d47L));
                double d = (px - qx) * (px - qx) + (pz - qz) * (pz - qz);
                if (d < best) {
                    best = d;
                    bx = cx;
                    bz = cz;
                }
            }
        // The patch keeps the vanilla biome unless its hash falls under the share percentage.
        if (Noise.unit(Noise.hash(s.seed, bx ^ 0x4d42L, bz ^ 0x4d43L)) * 100 >= mods.share()) return b;
        return mods.pick(t, main, Noise.hash(s.seed, bx ^ 0x4d48L, bz ^ 0x4d49L) >>> 33);
    }

    /** Base biome: inland water, lagoons, volcano villages, beaches, land and ocean. */
    private String baseBiome(Island is, int x, int z, int h) {
        // Water below 63 deep inside a main or far big island counts as river, so inland lakes and
        // carved dips don't read as ocean.
        if (is != null && h < SEA && is.kind != Kind.SMALL && is.kind != Kind.FAR_SMALL && inland(is, x, z))
            return "minecraft:river";
        if (is != null && h < SEA && is.kind == Kind.FAR_BIG && FarIslands.inLagoon(is, x - is.cx, z - is.cz))
            return is.profile.ocean();
        // Near a volcano landmark the village biome is painted in a disc of 56 blocks, or 24 in
        // relief mode.
        if (is != null && h >= SEA && is.kind == Kind.FAR_BIG && is.farShape == FarIslands.VOLCANO && s.x("landmarks") > 0) {
            Landmark lm = landmarkOf(is.cellX, is.cellZ);
            if (lm != null && lm.villageBiome() != null
                    && Math.hypot(x - lm.x(), z - lm.z()) < (s.x("relief_mode") > 0 ? 24 : 56))
                return lm.villageBiome();
        }
        if (is != null && h >= SEA) {
            boolean beachOk = is.kind == Kind.MAIN || is.fortress || is.profile != null && is.profile.beach();
            // The main island gets beach only within beach_width + 8 of its coast; other
            // beach-eligible islands get it at every column of height 63..64.
            if (h <= 64 && beachOk && (is.kind != Kind.MAIN || mainDepth(is, x, z) < s.x("beach_width") + 8)) {
                boolean cold = is.profile != null && is.profile.cold();
                return cold ? "minecraft:snowy_beach" : "minecraft:beach";
            }
            switch (is.kind) {
                case MAIN:
                    return mainBiome(x, z, is, h);
                case FAR_BIG: {
                    String mt = FarIslands.mountainBiome(is, x, z, h);
                    if (mt != null) return mt;
                    List<String> sec = is.profile.secondary();
                    // Secondary biomes appear where noise exceeds 0.6, with one choice per
                    // 90-block square.
                    if (!sec.isEmpty() && Noise.fbm(is.seed + 5, x, z, 70, 2) > 0.6) {
                        int idx = Math.floorMod((int) (Noise.hash(is.seed, (long) Math.floor(x / 90.0),
                            (long) Math.floor(z / 90.0)) >>> 33), sec.size());
                        return sec.get(idx);
                    }
                    return is.biome;
                }
                default:
                    return is.biome;
            }
        }
        return deepen(oceanAt(x, z), h);
    }

    /** Coastline displacement noise of an island. */
    double coastNoise(Island is, double x, double z) {
        // Example: radius 400 and coast_wiggle 100 give a warp of min(55, 44) = 44, so the coast
        // moves up to ±44 blocks.
        double warp = Math.min(55, is.radius * 0.11) * s.x("coast_wiggle") / 100.0;
        double wave = Math.max(20, Math.min(70, is.radius * 0.8));
        return (Noise.fbm(is.seed + 3, x, z, wave, 3) - 0.5) * 2 * warp;
    }

    /** Distance inland from the main island's coast (negative in the sea). */
    double mainDepth(Island is, double x, double z) {
        MainZones zz = start().zones;
        double dx = x - is.cx, dz = z - is.cz;
        double n = coastNoise(is, x, z);
        // A split island measures depth with the part model and ignores the stretch frame and the
        // bay.
        if (zz.defrag != null) return defragDepth(is, zz.defrag, dx, dz, n, false);
        double ex = zz.ex(dx, dz), ez = zz.ez(dx, dz);
        // Depth is measured in the local frame, so the elongated shape uses the same harmonic
        // coast as a round one.
        double depth = is.shapeRadius(ex, ez) - (Math.hypot(ex, ez) + n);
        // The bay distance also gets the coast noise, so the bay shore wiggles like the outer
        // coast.
        if (zz.shape == SHAPE_HORSESHOE) depth = Math.min(depth, zz.bayDist(ex, ez) + n);
        return depth;
    }

    private double mainHeight(Island is, double x, double z) {
        return mainHeight(is, x, z, false);
    }

    /** Main-island surface; raw skips the river and lake carving. */
    double mainHeight(Island is, double x, double z, boolean raw) {
        MainZones zz = start().zones;
        double depth = mainDepth(is, x, z);
        double pm = rocks.mass(is, x, z);
        // Offshore the floor falls 1 block per 5 (down to 43), and more steeply and deeper under
        // peak features. Example: pm 0.5 gives 1 per 3.2 blocks and a floor of 60 − 28 = 32.
        if (depth <= 0) return 60 - Math.min(17 + 22 * pm, -depth / (5 - 3.6 * pm));
        double rough = s.x("rough") / 100.0;
        double peakF = s.x("peak") / 100.0;
        double hs = s.x("hill_scale") / 100.0;
        double bw = s.x("beach_width");
        double slope = s.x("coast_slope") / 100.0;
        double cw = Math.max(3, Math.max(4, Math.min(22, is.radius * 0.12)) * (1.8 - 1.5 * slope));
        double big = (Noise.fbm(is.seed, x, z, 130 * hs, 4) - 0.5) * 2;
        double detail = (Noise.fbm(is.seed + 9, x, z, 30 * hs, 3) - 0.5) * 2;
        double p = plainsMass(is, x, z);
        double m = mountainMass(is, x, z);
        double ridge = 1 - Math.abs(2 * Noise.fbm(is.seed + 21, x, z, 75 * hs, 4) - 1);
        double crest = 0.65 + 0.7 * Noise.fbm(is.seed + 23, x, z, 140 * hs, 2);
        double peaks = Math.pow(m, 1.25) * (40 + 72 * ridge * crest) * (zz.shape == SHAPE_DONUT ? 0.8 : 1.0) * peakF;
        double plateau = plateauMass(is, x, z);
        // Hills are damped near villages, on ridges and on the donut plateau, so those areas stay
        // flatter.
        double hills = (14 * big + 4 * detail) * rough * (1 - 0.85 * p) * (1 - 0.5 * m) * (1 - 0.8 * plateau);
        double rock = rocks.height(is, x, z, pm) * (1 - 0.9 * p) * peakF;
        // Inland land never sits lower than 62.
        double inlandH = 60 + Math.max(2, 14 + hills + peaks + rock + 6 * plateau);
        double bwE = bw * (1 - pm);
        double cwE = Math.max(2, cw * (1 - 0.85 * pm));
        // A beach shelf rises 3.6 to 4.5 blocks over its first few blocks; with no beach width the
        // shelf is flat at 60.
        double shelf = bwE > 0
            ? 60 + (3.6 + 0.9 * (0.5 + 0.5 * detail)) * Noise.smooth(Math.min(1, depth / (1.5 + 0.15 * bwE)))
            : 60;
        double e = Noise.smooth(Math.max(0, Math.min(1, (depth - bwE) / cwE)));
        // Blends from the shelf to the inland height over the coast width that follows the beach.
        double h = shelf + (inlandH - shelf) * e;
        if (s.x("relief_mode") > 0) {
            // Relief mode measures lift from the end of the beach and uses the softer, wider
            // ridges.
            double dd = Math.max(0, depth - bwE);
            double rise = reliefRise(is.radius, slope) * (1 - 0.7 * pm);
            double fade = Noise.smooth(Math.max(0, Math.min(1, dd / rise)));
            double lift = reliefLift(dd, rise, is.radius, 5.0, 8.0);
            double hills2 = (6.5 * big + 2.5 * detail) * rough * fade * (1 - 0.85 * p) * (1 - 0.5 * m)
                * (1 - 0.8 * plateau);
            double m2 = mountainMassSoft(is, x, z);
            double peaks2 = Math.pow(m2, 1.3) * (36 + 60 * (0.55 + 0.45 * ridge) * crest)
                * (zz.shape == SHAPE_DONUT ? 0.8 : 1.0) * peakF;
            // The relief surface never drops below the shelf.
            h = Math.max(shelf, shelf + lift + hills2 + peaks2 + rock + 6 * plateau);
        }
        // Raw heights skip carving; mainRiverWater relies on this to compare the river and lake
        // cuts.
        if (raw) return h;
        lakes.ensure();
        // Lakes must be generated before carving, and rivers are carved before lakes so a lake can
        // cut into a river bed.
        return lakes.carve(is, x, z, carveRivers(zz, x, z, h));
    }

    /** Donut plateau weight (0 for the other shapes). */
    private double plateauMass(Island is, double x, double z) {
        MainZones zz = start().zones;
        if (zz.shape != SHAPE_DONUT) return 0;
        double d = Math.hypot(x - is.cx, z - is.cz);
        // Weight 1 inside plateauR − 0.1·radius, easing to 0 at plateauR, measured from the centre
        // without the stretch frame.
        return Noise.smooth(Math.max(0, Math.min(1, (zz.plateauR - d) / (0.1 * is.radius))));
    }

    private double carveRivers(MainZones zz, double x, double z, double h) {
        return rivers.carve(zz, x, z, h);
    }

    public List<River> rivers() {
        return rivers.list();
    }

    public List<River> netRivers() {
        return rivers.net();
    }

    private final Rivers rivers = new Rivers(this);

    /**
     * With fewer than two points no segment exists and the result is Double.MAX_VALUE, so nothing
     * counts as near.
     */
    static double distToPolyline(double x, double z, double[][] pts) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < pts.length; i++) {
            double ax = pts[i][0], az = pts[i][1];
            double bx = pts[i + 1][0], bz = pts[i + 1][1];
            double vx = bx - ax, vz = bz - az;
            // t is the projection onto the segment, clamped to its ends, which gives the distance
            // to the nearest point of the segment.
            double t = ((x - ax) * vx + (z - az) * vz) / (vx * vx + vz * vz);
            t = Math.max(0, Math.min(1, t));
            best = Math.min(best, Math.hypot(x - (ax + vx * t), z - (az + vz * t)));
        }
        return best;
    }

    /** A mountain ridge: spine points, width and height factor. */
    public record Ridge(double[][] pts, double mw, double hf) {}

    private record ManualMountains(Ridge main, List<Ridge> list) {}

    /** Mountain ridges from the painted "mtn" strokes; the first marked one becomes the main ridge. */
    private ManualMountains manualMountains() {
        Ridge main = null;
        List<Ridge> list = new ArrayList<>();
        for (String line : s.paint) {
            if (!line.startsWith("mtn;")) continue;
            Paint.Stroke st = Paint.Stroke.parse(line);
            // Strokes that fail to parse or have fewer than four values in p() are skipped.
            if (st == null || st.p().length < 4) continue;
            // Ridge width is clamped to 20..400 and the height factor to 0.2..1.
            Ridge m = new Ridge(Pen.polyline(st.p(), null, 30), Math.max(20, Math.min(400, st.r())),
                Math.max(0.2, Math.min(1.0, st.s())));
            // Only the first stroke with a() of 1 or more becomes the main ridge; later marked
            // strokes are added as ordinary ridges.
            if (st.a() >= 1 && main == null) {
                main = m;
                continue;
            }
            list.add(m);
        }
        return new ManualMountains(main, list);
    }

    /** Ridge weight around a warped spine. */
    private double ridgeMassAt(Island is, double x, double z, double[][] spine, double mw) {
        // The sample point is moved by up to ±0.55 mw of noise before measuring, so the ridge
        // meanders around its spine.
        double wx = (Noise.fbm(is.seed + 61, x, z, 110, 3) - 0.5) * 2 * mw * 0.55;
        double wz = (Noise.fbm(is.seed + 62, x, z, 110, 3) - 0.5) * 2 * mw * 0.55;
        double d = distToPolyline(x + wx, z + wz, spine);
        double width = mw * (0.75 + 0.55 * Noise.fbm(is.seed + 63, x, z, 130, 2));
        double fine = (Noise.fbm(is.seed + 64, x, z, 18, 2) - 0.5) * 0.18;
        // Width varies between 0.75 and 1.3 times mw, and fine noise adds ±0.09, so the ridge edge
        // is ragged.
        return Noise.smooth(Math.max(0, Math.min(1, 1 - d / width + fine)));
    }

    /** Strongest ridge weight over the main ridge and the painted ones. */
    double mountainMass(Island is, double x, double z) {
        MainZones zz = start().zones;
        // The main ridge weight is scaled by mhf; painted ridges use their own factor, and the
        // strongest wins.
        double best = zz.mw > 0
            ? zz.mhf == 1.0 ? ridgeMassAt(is, x, z, zz.spine, zz.mw)
            : ridgeMassAt(is, x, z, zz.spine, zz.mw) * zz.mhf : 0;
        for (Ridge m : zz.mtns) {
            double v = ridgeMassAt(is, x, z, m.pts(), m.mw()) * m.hf();
            if (v > best) best = v;
        }
        return best;
    }

    /** As {@link #mountainMass} with ridges 1.3 times wider. */
    double mountainMassSoft(Island is, double x, double z) {
        MainZones zz = start().zones;
        // Ridges 1.3 times wider give relief mode broader foothills.
        double k = 1.3;
        double best = zz.mw > 0
            ? zz.mhf == 1.0 ? ridgeMassAt(is, x, z, zz.spine, zz.mw * k)
            : ridgeMassAt(is, x, z, zz.spine, zz.mw * k) * zz.mhf : 0;
        for (Ridge m : zz.mtns) {
            double v = ridgeMassAt(is, x, z, m.pts(), m.mw() * k) * m.hf();
            if (v > best) best = v;
        }
        return best;
    }

    /** Plains weight around the villages. */
    private double plainsMass(Island is, double x, double z) {
        MainZones zz = start().zones;
        double amp = zz.plainsR * 0.2;
        double wx = (Noise.fbm(is.seed + 51, x, z, 60, 3) - 0.5) * 2 * amp;
        double wz = (Noise.fbm(is.seed + 52, x, z, 60, 3) - 0.5) * 2 * amp;
        // lim varies with two noise layers around plainsR.
        double lim = zz.plainsR * (0.75 + 0.5 * Noise.fbm(is.seed + 53, x, z, 85, 2))
            * (1 + (Noise.fbm(is.seed + 47, x, z, 12, 2) - 0.5) * 0.3);
        double p = 0;
        for (double[] v : zz.villages) {
            double d = Math.hypot(x + wx - v[0], z + wz - v[1]);
            // Full weight within lim/2 of a village, falling to 0 at lim. Example: lim 68 gives 1
            // at 34 blocks and 0.5 at 51.
            p = Math.max(p, Math.max(0, Math.min(1, (lim - d) / (0.5 * lim))));
        }
        return Noise.smooth(p);
    }

    /** Biome of the nearest village's plains, by the v1_type / v2_type settings. */
    private String villageBiome(Island is, double x, double z) {
        MainZones zz = start().zones;
        double amp = zz.plainsR * 0.2;
        double wx = (Noise.fbm(is.seed + 51, x, z, 60, 3) - 0.5) * 2 * amp;
        double wz = (Noise.fbm(is.seed + 52, x, z, 60, 3) - 0.5) * 2 * amp;
        double lim = zz.plainsR * (0.75 + 0.5 * Noise.fbm(is.seed + 53, x, z, 85, 2))
            * (1 + (Noise.fbm(is.seed + 47, x, z, 12, 2) - 0.5) * 0.3);
        int best = -1;
        double bp = -1;
        for (int i = 0; i < zz.villages.length; i++) {
            double[] v = zz.villages[i];
            double d = Math.hypot(x + wx - v[0], z + wz - v[1]);
            double p = Math.max(0, Math.min(1, (lim - d) / (0.5 * lim)));
            if (p > bp) {
                bp = p;
                best = i;
            }
        }
        // Only the first two villages have type settings; any other index uses plains.
        int t = best == 0 ? s.x("v1_type") : best == 1 ? s.x("v2_type") : 0;
        switch (t) {
            case 2: return "minecraft:desert";
            case 3: return "minecraft:savanna";
            case 4: return "minecraft:taiga";
            case 5: return "minecraft:snowy_plains";
            default: return "minecraft:plains";
        }
    }

    /** Main-island land biome: peaks, ridges, painted points, village plains, then lowland. */
    String mainBiome(int x, int z, Island is, int h) {
        double blur = s.x("border_blur") / 100.0;
        double jit = (Noise.fbm(is.seed + 33, x, z, 25, 2) - 0.5) * 2 * blur;
        double pkm = rocks.mass(is, x, z);
        // Peak features start giving mountain biomes at 73, while ridges need 98; blur moves both
        // the weight threshold and the height slightly.
        if (pkm > 0.2 + jit * 0.05) {
            double hh = h + jit * 7;
            if (hh >= 150) return "minecraft:frozen_peaks";
            if (hh >= 120) return "minecraft:snowy_slopes";
            if (hh >= 73) return pkm > 0.3 ? "minecraft:stony_peaks" : "minecraft:grove";
        }
        double m = mountainMass(is, x, z);
        if (m > 0.12 + jit * 0.05) {
            double hh = h + jit * 7;
            if (hh >= 150) return "minecraft:frozen_peaks";
            if (hh >= 120) return "minecraft:snowy_slopes";
            if (hh >= 98) return Noise.fbm(is.seed + 31, x, z, 55, 2) > 0.62 ? "minecraft:stony_peaks" : "minecraft:grove";
        }
        // Painted biome points override village plains and lowland, but not mountains.
        if (hasBiomePoints()) {
            String mine = cells.pick(is, x, z, null);
            if (mine != null) return mine;
        }
        if (plainsMass(is, x, z) > 0.12 + jit * 0.08) return villageBiome(is, x, z);
        return lowlandBiome(is, x, z, plateauMass(is, x, z) > 0.5);
    }

    private String lowlandBiome(Island is, int x, int z, boolean plateau) {
        return cells.lowland(is, x, z, plateau);
    }

    String lowlandAt(Island is, int x, int z) {
        return lowlandBiome(is, x, z, plateauMass(is, x, z) > 0.5);
    }

    public int[] biomeCellCounts() {
        return cells.counts();
    }

    /** Archipelagos whose centre lies within radius of (x,z). */
    public List<Archipelago> archipelagosWithin(double x, double z, double radius) {
        List<Archipelago> out = new ArrayList<>();
        double rowH = legacy ? s.spacing : H3 * s.spacing;
        // The row range is padded by one on each side, because jitter can move centres up to 0.28
        // spacing from their lattice point.
        int j0 = (int) Math.floor((z - radius) / rowH) - 1;
        int j1 = (int) Math.ceil((z + radius) / rowH) + 1;
        for (int j = j0; j <= j1; j++) {
            double base = legacy ? 0 : j / 2.0;
            // Hex columns are shifted by j/2 in each row, so the i range is computed per row.
            int i0 = (int) Math.floor((x - radius) / s.spacing - base) - 1;
            int i1 = (int) Math.ceil((x + radius) / s.spacing - base) + 1;
            for (int i = i0; i <= i1; i++) {
                double[] c = centerOf(i, j);
                if (Math.hypot(c[0] - x, c[1] - z) <= radius) out.add(archipelago(i, j));
            }
        }
        return out;
    }

    /** Small islands whose bound comes within reach of (x,z). */
    public List<Island> smallsNear(double x, double z, double reach) {
        List<Island> out = new ArrayList<>();
        for (int[] c : cellsAround(x, z))
            for (Island is : archipelago(c[0], c[1]).smalls)
                if (Math.hypot(is.cx - x, is.cz - z) < is.bound() + reach) out.add(is);
        return out;
    }

    /** Non-fortress small islands whose centre lies in this chunk. */
    public List<Island> chestIslandsIn(int chunkX, int chunkZ) {
        List<Island> out = new ArrayList<>();
        for (int[] c : cellsAround(chunkX * 16 + 8, chunkZ * 16 + 8))
            for (Island is : archipelago(c[0], c[1]).smalls) {
                // Uses the chunk of the floored centre; the fortress is left out.
                if (is.fortress || Math.floorDiv((int) Math.floor(is.cx), 16) != chunkX
                        || Math.floorDiv((int) Math.floor(is.cz), 16) != chunkZ) continue;
                out.add(is);
            }
        return out;
    }

    /** World spawn: explicit spawn_x / spawn_z, else dry land along the spawn direction. */
    public int[] spawnPoint() {
        Integer sx = s.extra.get("spawn_x");
        Integer sz = s.extra.get("spawn_z");
        // Both coordinates must be set; a lone spawn_x or spawn_z is ignored.
        if (sx != null && sz != null) return new int[]{sx, sz};
        Island main = start().big;
        MainZones zz = start().zones;
        if (zz.defrag != null) {
            int[] p = defragSpawn(main, zz.defrag, zz);
            if (p != null) return p;
        }
        double ux = zz.spawnX, uz = zz.spawnZ;
        int[] first = spawnRay(main, zz, ux, uz);
        // The spawn direction is rejected when the point is below 64 or in water; sample is
        // computed again for each test.
        if (first == null || sample(first[0], first[1]).height < 64 || sample(first[0], first[1]).water() > 0) {
            // try directions alternating to either side in steps of 30 degrees
            double a0 = Math.atan2(uz, ux);
            for (int k = 1; k < 12; k++) {
                // k = 1, 2, 3 … turns +30°, −30°, +60° and so on, alternating sides; k = 11
                // reaches +180°.
                double a = a0 + (k % 2 == 1 ? 1 : -1) * ((k + 1) / 2) * Math.PI / 6;
                int[] p = spawnRay(main, zz, Math.cos(a), Math.sin(a));
                // Alternatives only need height 64; water is not checked here.
                if (p != null && sample(p[0], p[1]).height >= 64) return p;
            }
        }
        // Falls back to the first ray's point even if wet, and to the origin when it found no
        // land.
        return first != null ? first : new int[]{0, 0};
    }

    /** Walk inward from beyond the coast; first dry point six blocks inside the shore wins. */
    private int[] spawnRay(Island main, MainZones zz, double ux, double uz) {
        int[] fallback = null;
        // Walks inward one block at a time from 20 past the bound; the first column at 64 or
        // higher is the coast.
        for (double d = main.bound() + 20; d > 0; d -= 1) {
            int x = (int) Math.round(main.cx + zz.spawnOx + ux * d);
            int z = (int) Math.round(main.cz + zz.spawnOz + uz * d);
            if (sample(x, z).height < 64) continue;
            int bx = (int) Math.round(main.cx + zz.spawnOx + ux * (d - 6));
            int bz = (int) Math.round(main.cz + zz.spawnOz + uz * (d - 6));
            Sample in = sample(bx, bz);
            // The point 6 blocks further inward must be dry land without water, otherwise the walk
            // goes on, remembering the first coast hit as a fallback.
            if (in.height() >= 64 && in.water() <= 0) return new int[]{bx, bz};
            if (fallback == null) fallback = new int[]{x, z};
        }
        return fallback;
    }

    /** Split-island spawn on part 0: rays from the junction, then a grid search. */
    private int[] defragSpawn(Island main, Defrag d, MainZones zz) {
        double[] offs = {0.0, 0.12, -0.12, 0.25, -0.25, 0.4, -0.4, 0.6, -0.6, 0.85, -0.85, 1.1, -1.1};
        // Rays fan out from the junction up to ±1.1 rad around part 0's bisector.
        for (double off : offs) {
            double ang = d.bis[0] + off;
            double ux = Math.cos(ang), uz = Math.sin(ang);
            double dist = main.bound() + 20;
            while (dist > 0) {
                int x = (int) Math.round(main.cx + d.jx + ux * dist);
                int z = (int) Math.round(main.cz + d.jz + uz * dist);
                if (sample(x, z).height < 64) {
                    dist -= 1;
                    continue;
                }
                // Only a first land hit on part 0 counts; otherwise this ray is abandoned for the
                // next offset.
                if (inPart(main, d, x, z, 0)) {
                    int bx = (int) Math.round(main.cx + d.jx + ux * (dist - 6));
                    int bz = (int) Math.round(main.cz + d.jz + uz * (dist - 6));
                    if (sample(bx, bz).height >= 64 && inPart(main, d, bx, bz, 0)) return new int[]{bx, bz};
                    return new int[]{x, z};
                }
                break;
            }
        }
        double R = d.R;
        double step = Math.max(12, R / 30);
        double ux = Math.cos(d.bis[0]), uz = Math.sin(d.bis[0]);
        // first pass: land on part 0 only; second pass: any land
        for (int pass = 0; pass < 2; pass++) {
            double best = -1E18;
            int[] bp = null;
            for (double x = -R * 1.8; x <= R * 1.8; x += step)
                for (double z = -R * 1.8; z <= R * 1.8; z += step) {
                    // The score is the projection along the bisector from the junction, so the
                    // farthest land in the spawn direction wins; the cheap score test comes before
                    // sampling.
                    double score = (x - d.jx) * ux + (z - d.jz) * uz;
                    if (score <= best) continue;
                    int ix = (int) Math.round(main.cx + x);
                    int iz = (int) Math.round(main.cz + z);
                    if ((pass != 0 || inPart(main, d, ix, iz, 0)) && sample(ix, iz).height >= 64) {
                        best = score;
                        bp = new int[]{ix, iz};
                    }
                }
            // Returns null when neither pass finds land, and spawnPoint then falls back to the
            // spawn rays.
            if (bp != null) return bp;
        }
        return null;
    }

    private boolean inPart(Island main, Defrag d, double x, double z, int k) {
        return partAt(main, d, x - main.cx, z - main.cz) == k;
    }

    /**
     * Compass target for a small island: the nearest far archipelago with the same profile
     * (start smalls) or a different one (far smalls), any archipelago if none matches; with
     * compass_spread one of the four nearest is picked instead.
     */
    public Target compassFor(Island small) {
        // Only non-fortress smalls get a target.
        if (small.fortress || (small.kind != Kind.SMALL && small.kind != Kind.FAR_SMALL)) return null;
        Archipelago bestA = null;
        double bestD = Double.MAX_VALUE;
        int range = legacy ? 5 : 6;
        List<Archipelago> near = new ArrayList<>();
        List<Double> nearD = new ArrayList<>();
        // The second pass runs only if the first matched nothing, and then accepts every
        // archipelago in range.
        for (int pass = 0; pass < 2 && bestA == null; pass++)
            for (int dx = -range; dx <= range; dx++)
                for (int dz = -range; dz <= range; dz++) {
                    int cx = small.cellX + dx, cz = small.cellZ + dz;
                    // The small's own cell and the start cell are never targets.
                    if (cx == small.cellX && cz == small.cellZ || cx == 0 && cz == 0) continue;
                    Archipelago a = archipelago(cx, cz);
                    boolean wanted = small.kind == Kind.SMALL ? a.profile == small.profile
                        : a.profile != small.profile;
                    if (pass == 1) wanted = true;
                    if (!wanted) continue;
                    double d = Math.hypot(a.big.cx - small.cx, a.big.cz - small.cz);
                    if (d < bestD) {
                        bestD = d;
                        bestA = a;
                    }
                    // keep near sorted by distance
                    int at = 0;
                    while (at < nearD.size() && nearD.get(at) <= d) at++;
                    near.add(at, a);
                    nearD.add(at, d);
                }
        if (bestA != null && !legacy && s.x("compass_spread") > 0 && near.size() > 1) {
            int n = Math.min(4, near.size());
            double u = Noise.unit(Noise.hash(s.seed ^ 0xc0a5L, Math.round(small.cx), Math.round(small.cz)));
            // u < 0.4 picks the nearest, below 0.7 the second, below 0.9 the third, otherwise the
            // fourth, limited by how many exist. Example: u 0.75 with four candidates picks index
            // 2.
            int pick = !(u < 0.4) && n >= 2 ? !(u < 0.7) && n >= 3 ? !(u < 0.9) && n >= 4 ? 3 : 2 : 1 : 0;
            bestA = near.get(pick);
            bestD = nearD.get(pick);
        }
        // The distance is rounded to the nearest hundred: 1249 becomes 1200 and 1250 becomes 1300.
        return bestA == null ? null
            : new Target(bestA.big.cx, bestA.big.cz, bestA.profile, (int) Math.round(bestD / 100.0) * 100);
    }
}
