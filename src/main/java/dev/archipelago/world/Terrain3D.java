/*
 * Renders a square pixel image of procedurally generated ground seen from an orbiting camera. A
 * View sets the camera, and render() builds a Cam from it. It walks a quadtree of square cells
 * around the focus, splitting cells while their projected size exceeds a pixel threshold. Each
 * leaf's height, biome and face shades come from the shared cell cache. Trees are scattered near
 * the camera, then all items are sorted far to near and painted as quads over a sea-coloured
 * background. The frame is returned as per-row colour runs, and render() returns null as soon as
 * the cancel supplier reports true.
 */
package dev.archipelago.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Software 3D terrain renderer — an LOD quadtree over the procedural ground,
 * drawn as projected, painter-ordered quads we rasterize ourselves.
 *
 * Heights and biomes come from {@link ArchipelagoLayout}.
 */
public final class Terrain3D {

    /** Square raster resolution (px). */
    public static final int RES = 320;
    /**
     * FOCAL is the projection scale in pixels, and NEAR is the smallest depth along the view
     * direction that proj() accepts.
     */
    private static final double FOCAL = 336.0;
    private static final double NEAR = 8.0;
    private static final int SEA_BG = 0x1D3556;

    /**
     * MAXL is the leaf count above which render() coarsens the split threshold. MAX_TREES caps
     * trees to the nearest ones.
     */
    private static final int MAXL = 6000, MAX_TREES = 2000;
    /**
     * Compared against squared horizontal distance in trees(), so trees stop 320 world units from
     * the eye.
     */
    private static final double TREE_RADIUS = RES; // horizontal distance from the camera within which trees are placed

    /**
     * Yaw and pitch are radians of an orbit around the ground point (fx, fz) at distance dist.
     * minLvl is the finest quadtree level. coarse raises the split threshold and suppresses trees.
     */
    public static final class View {
        public double yaw = 0.6, pitch = 0.7, dist = 1500;
        public double fx, fz;
        public double heightScale = 1.0;
        public int minLvl = 1;
        public boolean trees = true, coarse;

        /**
         * Field-by-field copy, so any field added to View must also be added here.
         */
        public View copy() {
            View v = new View();
            v.yaw = yaw;
            v.pitch = pitch;
            v.dist = dist;
            v.fx = fx;
            v.fz = fz;
            v.heightScale = heightScale;
            v.minLvl = minLvl;
            v.trees = trees;
            v.coarse = coarse;
            return v;
        }
    }

    /**
     * h is the sampled height capped at 330. shades holds five colours in the order top, +X, -X,
     * +Z, -Z.
     */
    private record Cell(int h, String biome, int[] shades) {
    }

    /**
     * Either a terrain leaf (tree is null, lvl/ix/iz give the cell) or a tree (type, ground height
     * h, position x/z, size factor sc). In both cases d is the squared horizontal distance to the
     * eye, used for ordering.
     */
    private record Item(int lvl, int ix, int iz, double d, TreeType tree, double h, double x, double z, double sc) {
    }

    // ---------------------------------------------------------------- trees

    /** Decoration kind + crown colour. chance is probability per 4-block column. */
    private record TreeType(double chance, boolean conifer, int crown, int top) {
    }

    /**
     * Keyed by biome id with its namespace prefix removed, as trees() looks them up. Biomes absent
     * from this map get no trees.
     */
    private static final Map<String, TreeType> TYPES = new HashMap<>();

    private static void broad(String id, double chance, int rgb) {
        TYPES.put(id, new TreeType(chance, false, rgb, 0));
    }

    private static void conifer(String id, double chance, int rgb, int top) {
        TYPES.put(id, new TreeType(chance, true, rgb, top));
    }

    static {
        broad("forest", 0.34, 0x3A7A28);
        broad("birch_forest", 0.30, 0x709C42);
        broad("old_growth_birch_forest", 0.34, 0x709C42);
        broad("dark_forest", 0.62, 0x1C4E22);
        broad("flower_forest", 0.26, 0x4A8C34);
        // The last argument is a cap colour for the top conifer slab; 0 means the crown colour is
        // reused.
        conifer("windswept_forest", 0.20, 0x286038, 0);
        conifer("taiga", 0.34, 0x265C3A, 0);
        conifer("old_growth_pine_taiga", 0.40, 0x265C3A, 0);
        conifer("old_growth_spruce_taiga", 0.40, 0x225436, 0);
        conifer("snowy_taiga", 0.32, 0x34644E, 0xE8F0F6);
        conifer("grove", 0.26, 0x34644E, 0xE8F0F6);
        broad("cherry_grove", 0.26, 0xEEA0BE);
        broad("jungle", 0.50, 0x268A2A);
        broad("sparse_jungle", 0.20, 0x268A2A);
        broad("bamboo_jungle", 0.40, 0x3C9632);
        broad("swamp", 0.12, 0x466434);
        broad("mangrove_swamp", 0.30, 0x406830);
        broad("savanna", 0.035, 0x809036);
        broad("plains", 0.015, 0x46822E);
        broad("sunflower_plains", 0.012, 0x46822E);
        broad("meadow", 0.015, 0x46822E);
        broad("wooded_badlands", 0.12, 0x648234);
    }

    // ---------------------------------------------------------------- state

    private final ArchipelagoLayout layout;
    /**
     * span is 1.9 times the main island's bound. It sets the home camera distance and the quadtree
     * root level.
     */
    private final double homeX, homeZ, span;
    /**
     * Keyed by key() and never cleared, so sampled cells are reused across every render of this
     * instance.
     */
    private final Map<Long, Cell> cache = new HashMap<>();

    public Terrain3D(ArchipelagoLayout layout) {
        this.layout = layout;
        ArchipelagoLayout.Island main = layout.start().big;
        this.homeX = main.cx;
        this.homeZ = main.cz;
        this.span = main.bound() * 1.9;
    }

    public View home() {
        View v = new View();
        v.fx = homeX;
        v.fz = homeZ;
        // Keeps small islands from putting the home camera closer than 200 units.
        v.dist = Math.max(200, span);
        return v;
    }

    public double span() {
        return span;
    }

    private static long key(int lvl, int ix, int iz) {
        // Level occupies bits 56 and up, ix's low 28 bits sit at bit 28, and iz's low 28 bits at
        // bit 0. Only those low 28 bits of each index distinguish keys.
        return ((long) lvl << 56) ^ ((long) (ix & 0xFFFFFFF) << 28) ^ (iz & 0xFFFFFFFL);
    }

    private Cell cell(int lvl, int ix, int iz) {
        long k = key(lvl, ix, iz);
        Cell c = cache.get(k);
        if (c != null) return c;
        // A level-lvl cell spans s = 2^lvl units and is sampled at its rounded centre; for example
        // lvl 3, ix 2 samples x = round(2.5 × 8) = 20.
        int s = 1 << lvl;
        ArchipelagoLayout.Sample r = layout.sample(
                (int) Math.round((ix + 0.5) * s),
                (int) Math.round((iz + 0.5) * s));
        // A positive water value replaces the ground height, so lakes and sea read as their
        // surface level.
        int h = Math.min(r.water() > 0 ? r.water() : r.height(), 330);
        int base = BiomeRules.color(r.biome());
        // Brightness factor: land goes from 0.9 at sea level to 1.1 at 120 or more above. Below
        // sea it starts near 1.2 and falls to 0.55 at 50 or more below; e.g. 25 below gives 1.2 −
        // 0.65 × 0.5 = 0.875.
        double f = h >= ArchipelagoLayout.SEA ? 0.9 + 0.2 * Math.min(1, (h - ArchipelagoLayout.SEA) / 120.0)
                           : 1.2 - 0.65 * Math.min(1, (ArchipelagoLayout.SEA - h) / 50.0);
        int[] shades = new int[5];
        double[] ks = {1.0, 0.80, 0.70, 0.62, 0.85}; // top,+X,-X,+Z,-Z
        for (int i = 0; i < 5; i++) shades[i] = tint(base, f * ks[i]);
        c = new Cell(h, r.biome(), shades);
        cache.put(k, c);
        return c;
    }

    private static int tint(int rgb, double f) {
        // Each channel is scaled and clamped at 255, so factors above 1 brighten without
        // overflowing into the next channel.
        int r = Math.min(255, (int) Math.round(((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) Math.round(((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) Math.round((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    // ---------------------------------------------------------------- camera

    private static final class Cam {
        double ex, ey, ez;
        double[] f, r, u;
    }

    /**
     * The eye sits dist from the ground focus at elevation pitch and azimuth yaw. Forward points
     * at the focus, right is horizontal and perpendicular to it, and up is right × forward.
     */
    private static Cam camera(View v) {
        Cam c = new Cam();
        double cp = Math.cos(v.pitch), sp = Math.sin(v.pitch);
        c.ex = v.fx + v.dist * cp * Math.sin(v.yaw);
        c.ey = v.dist * sp;
        c.ez = v.fz + v.dist * cp * Math.cos(v.yaw);
        double fx = v.fx - c.ex, fy = -c.ey, fz = v.fz - c.ez;
        double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        double rx = -fz, rz = fx;
        double rl = Math.hypot(rx, rz);
        // With forward straight down, the horizontal right vector has zero length; this only
        // avoids a division by zero.
        if (rl == 0) rl = 1;
        rx /= rl;
        rz /= rl;
        // right vector lies in the ground plane (its y is 0)
        double ux = 0.0 * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - 0.0 * fx;
        c.f = new double[]{fx, fy, fz};
        c.r = new double[]{rx, 0.0, rz};
        c.u = new double[]{ux, uy, uz};
        return c;
    }

    /** Projects a world point. Returns {px, py, depth} or null behind the camera. */
    private static double[] proj(Cam c, double x, double y, double z) {
        // Depth is the offset projected on forward. Screen x uses the right component and screen y
        // the up component, flipped so up is smaller y.
        double dx = x - c.ex, dy = y - c.ey, dz = z - c.ez;
        double zz = dx * c.f[0] + dy * c.f[1] + dz * c.f[2];
        if (zz < NEAR) return null;
        return new double[]{
                RES / 2.0 + FOCAL * (dx * c.r[0] + dy * c.r[1] + dz * c.r[2]) / zz,
                RES / 2.0 - FOCAL * (dx * c.u[0] + dy * c.u[1] + dz * c.u[2]) / zz, zz};
    }

    // ---------------------------------------------------------------- LOD

    private List<Item> leaves(Cam c, View v, double t) {
        List<Item> out = new ArrayList<>();
        // Root level is ceil(log2(max(300, span) × 0.55)) clamped to 8..12; span 1900 gives
        // log2(1045) ≈ 10.03, so level 11 with 2048-unit cells.
        int rootLvl = (int) Math.max(8, Math.min(12,
                Math.ceil(Math.log(Math.max(300, span) * 0.55) / Math.log(2))));
        int rs = 1 << rootLvl;
        int rx = (int) Math.floor(v.fx / rs), rz = (int) Math.floor(v.fz / rs);
        // Starts from the 5×5 block of root cells centred on the cell holding the focus.
        for (int a = -2; a <= 2; a++)
            for (int b = -2; b <= 2; b++)
                visit(out, c, v, t, rootLvl, rx + a, rz + b);
        return out;
    }

    private void visit(List<Item> out, Cam c, View v, double t, int lvl, int ix, int iz) {
        int s = 1 << lvl;
        double cx = (ix + 0.5) * s, cz = (iz + 0.5) * s;
        // Only the cell centre at y = 0 is projected. When it is behind the near plane at a coarse
        // level, depth NEAR is assumed, which makes px large and forces a split.
        double[] p = proj(c, cx, 0, cz);
        if (p == null && lvl <= v.minLvl + 3) return;
        double z = p != null ? p[2] : NEAR;
        double px = s * FOCAL / z;
        // Drops cells whose centre lies beyond the screen edge by more than the estimated width
        // plus a margin; the margin above the top edge is 180 px instead of 40.
        if (p != null && (p[0] < -px - 40 || p[0] > RES + px + 40
                || p[1] < -px - 180 || p[1] > RES + px + 40)) return;
        // Splits while the estimated width exceeds t pixels; at depth 1000 a 16-unit cell is 16 ×
        // 336 / 1000 ≈ 5.4 px and splits at t = 3.5, while its 8-unit children (≈2.7 px) stop.
        if (lvl > v.minLvl && px > t) {
            for (int a = 0; a < 2; a++)
                for (int b = 0; b < 2; b++)
                    visit(out, c, v, t, lvl - 1, ix * 2 + a, iz * 2 + b);
            return;
        }
        double dx = cx - c.ex, dz = cz - c.ez;
        out.add(new Item(lvl, ix, iz, dx * dx + dz * dz, null, 0, 0, 0, 0));
    }

    // ---------------------------------------------------------------- trees

    private static double hash2(int a, int b, int k) {
        // Deterministic value in [0, 1) from a column and a salt k, so a given column gets the
        // same tree decision, offset and size every render.
        int h = (int) (a * 374761393L + b * 668265263L + k * 2147483647L);
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFFFFL) / 4294967296.0;
    }

    private List<Item> trees(List<Item> leaves, Cam c) {
        List<Item> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Item l : leaves) {
            // Only leaves of level 2 or finer within TREE_RADIUS can carry trees.
            if (l.lvl() > 2 || l.d() > TREE_RADIUS * TREE_RADIUS) continue;
            int s = 1 << l.lvl();
            // Trees live on a 4-unit column grid; a level-1 leaf with ix 5 covers x 10..11, so g0
            // = g1 = 2. Finer leaves share columns, and seen keeps each column to one tree.
            int g0 = Math.floorDiv(l.ix() * s, 4), g1 = Math.floorDiv(l.ix() * s + s - 1, 4);
            int h0 = Math.floorDiv(l.iz() * s, 4), h1 = Math.floorDiv(l.iz() * s + s - 1, 4);
            for (int gx = g0; gx <= g1; gx++)
                for (int gz = h0; gz <= h1; gz++) {
                    if (!seen.add(((long) gx << 32) ^ (gz & 0xFFFFFFFFL))) continue;
                    // Level-2 cells are exactly the 4-unit columns, so this reuses the same cache
                    // entries as level-2 terrain.
                    Cell t = cell(2, gx, gz);
                    String id = t.biome() == null ? "" : t.biome().replace("minecraft:", "");
                    TreeType ty = TYPES.get(id);
                    // Columns without a tree type, or whose height is outside 65..233, get none.
                    if (ty == null || t.h() < 65 || t.h() > 233) continue;
                    if (hash2(gx, gz, 1) >= ty.chance()) continue;
                    // Jitters each tree up to ±1.2 units from its column centre.
                    double x = (gx + 0.5) * 4 + (hash2(gx, gz, 2) - 0.5) * 2.4;
                    double z = (gz + 0.5) * 4 + (hash2(gx, gz, 3) - 0.5) * 2.4;
                    double dx = x - c.ex, dz = z - c.ez;
                    out.add(new Item(0, gx, gz, dx * dx + dz * dz,
                            ty, t.h(), x, z, 0.85 + 0.4 * hash2(gx, gz, 4)));
                }
        }
        // Keeps only the MAX_TREES nearest.
        if (out.size() > MAX_TREES) {
            out.sort((a, b) -> Double.compare(a.d(), b.d()));
            return new ArrayList<>(out.subList(0, MAX_TREES));
        }
        return out;
    }

    // ---------------------------------------------------------------- raster

    private static final class Raster {
        final int[] px = new int[RES * RES];

        /**
         * Scanline fill that returns if any corner failed to project. Each row intersects the four
         * edges at its clamped centre y and fills between the extreme crossings. Later quads
         * overwrite earlier ones, which is what makes the far-to-near order work.
         */
        void quad(double[] a, double[] b, double[] c, double[] d, int rgb) {
            if (a == null || b == null || c == null || d == null) return;
            double[][] p = {a, b, c, d};
            double y0 = Math.min(Math.min(a[1], b[1]), Math.min(c[1], d[1]));
            double y1 = Math.max(Math.max(a[1], b[1]), Math.max(c[1], d[1]));
            // Extends the row range by 0.3 px so thin quads still cover a row.
            int ya = (int) Math.floor(y0 - 0.3), yb = (int) Math.floor(y1 + 0.3);
            for (int y = Math.max(0, ya); y <= Math.min(RES - 1, yb); y++) {
                double yc = Math.max(y0, Math.min(y1, y + 0.5));
                double xl = Double.MAX_VALUE, xr = -Double.MAX_VALUE;
                for (int e = 0; e < 4; e++) {
                    double[] u = p[e], w = p[(e + 1) & 3];
                    double lo = Math.min(u[1], w[1]), hi = Math.max(u[1], w[1]);
                    if (yc < lo || yc > hi) continue;
                    // A horizontal edge has no single crossing, so both its endpoints widen the
                    // span.
                    if (hi - lo < 1e-9) {
                        xl = Math.min(xl, Math.min(u[0], w[0]));
                        xr = Math.max(xr, Math.max(u[0], w[0]));
                    } else {
                        double x = u[0] + (w[0] - u[0]) * (yc - u[1]) / (w[1] - u[1]);
                        xl = Math.min(xl, x);
                        xr = Math.max(xr, x);
                    }
                }
                if (xl > xr) continue;
                // Pixel centres are at x + 0.5, and the span is widened 0.35 px each side to close
                // seams; xl 10.2 and xr 20.6 fill pixels 10 through 20.
                int ia = (int) Math.ceil(xl - 0.35 - 0.5);
                int ib = (int) Math.floor(xr + 0.35 - 0.5);
                for (int x = Math.max(0, ia); x <= Math.min(RES - 1, ib); x++)
                    px[y * RES + x] = rgb;
            }
        }
    }

    /** Draws only the faces of an axis-aligned box that face the camera. */
    private static void box(Raster R, Cam c, double x0, double x1, double y0, double y1,
                            double z0, double z1, int col) {
        // A face is drawn only when the eye is outside its plane, with the same shade factors as
        // terrain cell walls.
        if (c.ex > x1)
            R.quad(proj(c, x1, y1, z0), proj(c, x1, y1, z1), proj(c, x1, y0, z1), proj(c, x1, y0, z0), tint(col, 0.80));
        if (c.ex < x0)
            R.quad(proj(c, x0, y1, z0), proj(c, x0, y1, z1), proj(c, x0, y0, z1), proj(c, x0, y0, z0), tint(col, 0.70));
        if (c.ez > z1)
            R.quad(proj(c, x0, y1, z1), proj(c, x1, y1, z1), proj(c, x1, y0, z1), proj(c, x0, y0, z1), tint(col, 0.62));
        if (c.ez < z0)
            R.quad(proj(c, x0, y1, z0), proj(c, x1, y1, z0), proj(c, x1, y0, z0), proj(c, x0, y0, z0), tint(col, 0.85));
        if (c.ey > y1)
            R.quad(proj(c, x0, y1, z0), proj(c, x1, y1, z0), proj(c, x1, y1, z1), proj(c, x0, y1, z1), col);
    }

    /** Voxel tree: trunk + shrinking crown slabs, base on the ground. */
    private static void drawTree(Raster R, Cam c, View v, Item t) {
        // Base height is relative to sea level and scaled like terrain; the trunk starts 2 units
        // lower to meet the ground.
        double y = (t.h() - ArchipelagoLayout.SEA) * v.heightScale, k = t.sc(), x = t.x(), z = t.z();
        TreeType ty = t.tree();
        double trunk = ty.conifer() ? 2.2 : 3.2;
        box(R, c, x - 0.5, x + 0.5, y - 2, y + trunk * k, z - 0.5, z + 0.5, 0x5C4026);
        int cr = ty.crown();
        if (ty.conifer()) {
            box(R, c, x - 1.7 * k, x + 1.7 * k, y + 2.0 * k, y + 3.6 * k, z - 1.7 * k, z + 1.7 * k, cr);
            box(R, c, x - 1.1 * k, x + 1.1 * k, y + 3.6 * k, y + 5.2 * k, z - 1.1 * k, z + 1.1 * k, cr);
            box(R, c, x - 0.55 * k, x + 0.55 * k, y + 5.2 * k, y + 6.8 * k, z - 0.55 * k, z + 0.55 * k,
                    ty.top() != 0 ? ty.top() : cr);
        } else {
            box(R, c, x - 1.6 * k, x + 1.6 * k, y + 3.2 * k, y + 5.6 * k, z - 1.6 * k, z + 1.6 * k, cr);
            box(R, c, x - 0.9 * k, x + 0.9 * k, y + 5.6 * k, y + 6.8 * k, z - 0.9 * k, z + 0.9 * k, cr);
        }
    }

    public int[] render(View v, BooleanSupplier cancelled) {
        Cam c = camera(v);
        double t = v.coarse ? 10.5 : 3.5;
        List<Item> leaves = leaves(c, v, t);
        // Multiplies the threshold by 1.3 at most 12 times while leaves exceed MAXL, then proceeds
        // with whatever count results.
        for (int n = 0; leaves.size() > MAXL && n < 12; n++) {
            t *= 1.3;
            leaves = leaves(c, v, t);
        }
        int step = 0;
        for (Item l : leaves) {
            // Cancellation is polled every 256 items to keep the check cheap.
            if ((++step & 255) == 0 && cancelled.getAsBoolean()) return null;
            // Samples every leaf before drawing starts.
            cell(l.lvl(), l.ix(), l.iz());
        }
        List<Item> items = new ArrayList<>(leaves);
        if (v.trees && !v.coarse) {
            if (cancelled.getAsBoolean()) return null;
            items.addAll(trees(leaves, c));
        }
        if (cancelled.getAsBoolean()) return null;
        // Far items first so nearer terrain and trees paint over them; terrain and trees
        // interleave purely by horizontal distance.
        items.sort((a, b) -> Double.compare(b.d(), a.d()));

        Raster R = new Raster();
        java.util.Arrays.fill(R.px, SEA_BG);
        step = 0;
        for (Item l : items) {
            if ((++step & 255) == 0 && cancelled.getAsBoolean()) return null;
            if (l.tree() != null) {
                drawTree(R, c, v, l);
                continue;
            }
            int s = 1 << l.lvl();
            double x0 = (double) l.ix() * s, x1 = x0 + s;
            double z0 = (double) l.iz() * s, z1 = z0 + s;
            Cell cl = cell(l.lvl(), l.ix(), l.iz());
            boolean land = cl.h() >= ArchipelagoLayout.SEA;
            // Land tops sit at height above sea times heightScale with walls down to −10 ×
            // heightScale. Cells below sea are a flat quad at y = 0 in their underwater shade.
            double yT = land ? (cl.h() - ArchipelagoLayout.SEA) * v.heightScale : 0, yB = land ? -10 * v.heightScale : 0;
            // Walls are drawn only when the cell's rough on-screen width exceeds 3 px; the +1
            // avoids dividing by zero at d = 0.
            boolean big = s * FOCAL / Math.sqrt(l.d() + 1) > 3.0;
            if (land && big) { // side walls only where they face the camera and are big on screen
                if (c.ex > x1)
                    R.quad(proj(c, x1, yT, z0), proj(c, x1, yT, z1), proj(c, x1, yB, z1), proj(c, x1, yB, z0), cl.shades()[1]);
                if (c.ex < x0)
                    R.quad(proj(c, x0, yT, z0), proj(c, x0, yT, z1), proj(c, x0, yB, z1), proj(c, x0, yB, z0), cl.shades()[2]);
                if (c.ez > z1)
                    R.quad(proj(c, x0, yT, z1), proj(c, x1, yT, z1), proj(c, x1, yB, z1), proj(c, x0, yB, z1), cl.shades()[3]);
                if (c.ez < z0)
                    R.quad(proj(c, x0, yT, z0), proj(c, x1, yT, z0), proj(c, x1, yB, z0), proj(c, x0, yB, z0), cl.shades()[4]);
            }
            R.quad(proj(c, x0, yT, z0), proj(c, x1, yT, z0), proj(c, x1, yT, z1), proj(c, x0, yT, z1), cl.shades()[0]);
        }
        return runs(R.px);
    }

    /** Encodes the raster as {x, y, length, colour} runs per row. */
    private static int[] runs(int[] px) {
        // worst case: every pixel its own run
        int[] out = new int[RES * RES * 4];
        // Runs never span rows. The −2 sentinel at i == RES differs from every packed RGB value,
        // so each row's last run is always flushed; an all-sea row yields the single run {0, j,
        // 320, SEA_BG}.
        int n = 0;
        for (int j = 0; j < RES; j++) {
            int start = 0, col = px[j * RES];
            for (int i = 1; i <= RES; i++) {
                int cc = i < RES ? px[j * RES + i] : -2;
                if (cc != col) {
                    out[n++] = start;
                    out[n++] = j;
                    out[n++] = i - start;
                    out[n++] = col;
                    start = i;
                    col = cc;
                }
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }
}
