/*
 * Keeps a sparse paint layer on top of a base terrain height, driven by the settings seed. Strokes
 * come in a semicolon text form and are committed by stamp, which spaces dabs along each segment.
 * Each dab lets stampDab edit per-cell float planes stored in 32×32-cell tiles that are created on
 * demand. Heights are stored as offsets from a per-cell cached base height, so base.at is sampled
 * at most once per cell. Fitted tools leave fit marks; a later "fit" stroke consumes them in
 * fitAll, which reshapes marked coasts and then clears every mark, while eval and biome read the
 * painted result.
 */
package dev.archipelago.world;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manual paint layer. Brush strokes are stamped into sparse 32×32-cell tiles (4 blocks per cell)
 * that store a height offset from the base terrain plus land, sea, mountain and biome masks. The
 * "fit" tool reshapes the painted coasts toward a natural coast profile.
 */
public final class Paint {

  /** The surface can never exceed this Y. */
  static final double MAXH = 318;

  /**
   * Sea level: fitAll counts a cell as land when its height is at least this, and biome uses it to
   * split land ids from ocean ids.
   */
  private static final int SEA = 63;

  /** Read-only view of the base-only height. */
  interface Base {
    /**
     * Receives block coordinates; baseC calls it at cell centres and memoises the result as a
     * float, so it should return the same value for the same point.
     */
    double at(double bx, double bz);
  }

  // ---- stroke record (text form) ------------------------------------------------------------

  /**
   * One brush stroke: {@code t} tool, {@code r} radius, {@code h} hardness, {@code s} strength,
   * {@code n} noise scale, {@code a} angle in degrees, {@code sh} shape, {@code b} biome id,
   * {@code p} points as x,z pairs, {@code e} and {@code g} two optional extra values and
   * {@code hd} optional per-node handles (see {@link #parseHd}).
   */
  public record Stroke(
      String t,
      int r,
      double h,
      double s,
      int n,
      int a,
      String sh,
      String b,
      int[] p,
      int e,
      int g,
      int[][] hd) {

    /** A stroke without the optional tail. */
    public Stroke(
        String t,
        int r,
        double h,
        double s,
        int n,
        int a,
        String sh,
        String b,
        int[] p) {
      // Zero extras and null handles make format emit the plain nine-field form for strokes built
      // this way.
      this(t, r, h, s, n, a, sh, b, p, 0, 0, null);
    }

    /**
     * The new point array is stored as given, not cloned, so later changes to it show through the
     * copy.
     */
    public Stroke withP(int[] np) {
      return new Stroke(t, r, h, s, n, a, sh, b, np, e, g, hd);
    }

    /** Copy with a new radius. */
    public Stroke withR(int nr) {
      return new Stroke(t, nr, h, s, n, a, sh, b, p, e, g, hd);
    }

    /** Copy with a new strength and noise scale. */
    public Stroke withLook(double newStrength, int newNoise) {
      return new Stroke(t, r, h, newStrength, newNoise, a, sh, b, p, e, g, hd);
    }

    /**
     * Parse {@code tool;radius;hard;strength;noise;angle;shape;biome;x,z,x,z,...} with an optional
     * {@code ;e;g;handles} tail. Blank fields take defaults; returns null on malformed input.
     */
    public static Stroke parse(String line) {
      try {
        // Limit -1 keeps trailing empty fields, so a line ending in ";" still yields its blank
        // fields, which take defaults below.
        String[] f = line.split(";", -1);
        if (f.length < 9) return null;
        // A blank point list gives zero values and is rejected by the next check; at least one x,z
        // pair and an even count are required, so "10,20,30" fails.
        String ps = f[8].isBlank() ? "" : f[8].trim();
        String[] pt = ps.isBlank() ? new String[0] : ps.split(",");
        if (pt.length < 2 || pt.length % 2 != 0) return null;
        int[] pts = new int[pt.length];
        for (int i = 0; i < pts.length; i++) pts[i] = Integer.parseInt(pt[i].trim());
        String tool = f[0].trim();
        if (tool.isEmpty()) return null;
        // The optional extras e and g default to 0 when absent or blank.
        int extraE = (f.length > 9 && !f[9].isBlank()) ? Integer.parseInt(f[9].trim()) : 0;
        int extraG = (f.length > 10 && !f[10].isBlank()) ? Integer.parseInt(f[10].trim()) : 0;
        // A handle field in which no node has four values makes parseHd return null, the same as
        // having no field.
        int[][] handles =
            (f.length > 11 && !f[11].isBlank()) ? parseHd(f[11]) : null;
        // Example: "land;;;;;;;;10,20" parses to radius 80, hardness 0, strength 1, noise 0, angle
        // 0, shape round, no biome and points {10,20}.
        return new Stroke(
            tool,
            f[1].isBlank() ? 80 : Integer.parseInt(f[1].trim()),
            f[2].isBlank() ? 0 : Double.parseDouble(f[2].trim()),
            f[3].isBlank() ? 1 : Double.parseDouble(f[3].trim()),
            f[4].isBlank() ? 0 : Integer.parseInt(f[4].trim()),
            f[5].isBlank() ? 0 : Integer.parseInt(f[5].trim()),
            f[6].isBlank() ? "round" : f[6].trim(),
            f[7].isBlank() ? null : f[7].trim(),
            pts,
            extraE,
            extraG,
            handles);
      } catch (RuntimeException e) {
        // Number format errors, and a null line, end here, so callers get null for any malformed
        // input instead of an exception.
        return null;
      }
    }

    /**
     * Writes fields in parse order; hardness and strength print as doubles such as 1.0, which
     * parse reads back, and a null biome prints as an empty field that parse turns back into null.
     */
    public String format() {
      StringBuilder sb = new StringBuilder();
      sb.append(t)
          .append(';')
          .append(r)
          .append(';')
          .append(h)
          .append(';')
          .append(s)
          .append(';')
          .append(n)
          .append(';')
          .append(a)
          .append(';')
          .append(sh == null ? "round" : sh)
          .append(';')
          .append(b == null ? "" : b)
          .append(';');
      for (int i = 0; i < p.length; i++) {
        if (i > 0) sb.append(',');
        sb.append(p[i]);
      }
      // Only emit the optional tail when it carries info, so plain strokes keep the 9-field form.
      if (e != 0 || g != 0 || hd != null) {
        // Once the tail is written, e and g are always present, even when only the handles carry
        // information.
        sb.append(';').append(e).append(';').append(g).append(';');
        if (hd != null) {
          for (int j = 0; j < hd.length; j++) {
            if (j > 0) sb.append('|');
            // Entries that are null or not four values long print "-", which parseHd later reads
            // back as a null entry.
            if (hd[j] == null || hd[j].length != 4) {
              sb.append('-'); // no handle for this node
            } else {
              sb.append(hd[j][0]).append(',').append(hd[j][1]).append(',')
                  .append(hd[j][2]).append(',').append(hd[j][3]);
            }
          }
        }
      }
      return sb.toString();
    }

    /** Parse the per-node handles: {@code x,z,x,z|-|x,z,x,z} → int[n][4]; null if none. */
    static int[][] parseHd(String raw) {
      // Limit -1 keeps empty trailing nodes, so the array length matches the node count in the
      // text; "-" or empty nodes split into fewer than four values and stay null.
      String[] nodes = raw.trim().split("\\|", -1);
      int[][] out = new int[nodes.length][];
      boolean any = false;
      for (int j = 0; j < nodes.length; j++) {
        String[] v = nodes[j].trim().split(",");
        if (v.length == 4) {
          out[j] = new int[] {
            Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
            Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim())
          };
          any = true;
        }
      }
      // An all-empty handle list collapses to null, matching a stroke that has no handles.
      return any ? out : null;
    }
  }

  /** Biome palette for the biome paint brush (the masks store an index into this). */
  public static final String[] PAINT_BIOMES = {
    "minecraft:forest", "minecraft:birch_forest", "minecraft:plains", "minecraft:dark_forest",
    "minecraft:flower_forest", "minecraft:taiga", "minecraft:snowy_taiga",
    "minecraft:cherry_grove", "minecraft:swamp", "minecraft:mangrove_swamp", "minecraft:savanna",
    "minecraft:jungle", "minecraft:bamboo_jungle", "minecraft:desert", "minecraft:badlands",
    "minecraft:snowy_plains", "minecraft:meadow", "minecraft:grove", "minecraft:beach",
    "minecraft:snowy_beach", "minecraft:stony_peaks", "minecraft:snowy_slopes",
    "minecraft:frozen_peaks", "minecraft:river", "minecraft:ocean", "minecraft:warm_ocean",
    "minecraft:lukewarm_ocean", "minecraft:cold_ocean", "minecraft:frozen_ocean"
  };

  // ---- sparse layer: 32×32-cell tiles -------------------------------------------------------

  private static final int CELL = 4; // blocks per cell
  /**
   * 32 cells of 4 blocks make each tile 128 blocks on a side; the shifts by 5 and the masks with
   * 31 below depend on this value.
   */
  private static final int TS = 32; // cells per tile side
  private static final int TS2 = TS * TS;
  // Per-cell layers: 0 height offset, 1 land mask, 2 sea mask, 3 mountain mask, 4 biome mask,
  // 5 fit mark, 6 cached base height.
  private static final int PL = 7, P_D = 0, P_M = 1, P_S = 2, P_MT = 3, P_BM = 4, P_FIT = 5, P_B = 6;
  private static final float NOB = -1e9f; // "not yet sampled" marker for the base cache layer

  /**
   * Supplies the seed for pSd and the coast parameters that fitAll and coastH read through s.x.
   */
  private final ArchipelagoLayout.Settings s;
  private final Base base;

  /**
   * ti and tj are tile coordinates, which are the absolute cell coordinates shifted right by 5.
   */
  private static final class Tile {
    final int ti, tj;
    /**
     * Seven planes of TS2 floats each; a cell's value in layer L sits at L * TS2 + kOf(ci, cj).
     */
    final float[] v = new float[PL * TS2];
    final byte[] biome = new byte[TS2]; // biome index 1..N; 0 = base biome
    Tile(int ti, int tj) {
      this.ti = ti;
      this.tj = tj;
      // Only the base-cache plane starts at NOB; the offset, mask and fit planes start at 0, so a
      // fresh tile paints nothing.
      Arrays.fill(v, P_B * TS2, PL * TS2, NOB); // base cache starts unsampled
    }
  }

  /**
   * Any height or mask read creates its tile, not only painting does, and no code here removes
   * tiles.
   */
  private final Map<Long, Tile> tiles = new ConcurrentHashMap<>();
  /**
   * Set by the first non-fit stamp; eval returns null at once while this is false.
   */
  private boolean hasPaint;
  /**
   * Sixteen noise seeds; each noise use picks an index, and some indices are shared (8 by the sea
   * floor and coast wiggle, 9 by fitAll and coastH, 12 by spray and ridge width).
   */
  private final long[] pSd = new long[16];
  /**
   * The last tile returned by tileAtC; the MAX_VALUE coordinates force a map lookup on the first
   * call.
   */
  private Tile lt;
  private int lti = Integer.MAX_VALUE, ltj = Integer.MAX_VALUE;

  Paint(ArchipelagoLayout.Settings s, Base base) {
    this.s = s;
    this.base = base;
    // Each seed depends only on the settings seed and its index, so the same settings reproduce
    // every noise field.
    for (int i = 0; i < 16; i++) pSd[i] = Noise.hash(s.seed(), 91 + i, 1);
  }

  private static long key(int ti, int tj) {
    // The 32768 offset makes negative tile coordinates non-negative; key(0, 0) is (32768 << 16) +
    // 32768.
    return ((long) (ti + 32768) << 16) + (tj + 32768);
  }

  /** Tile access by absolute cell coordinate, creating the tile if needed. One-tile cache. */
  private Tile tileAtC(int ci, int cj) {
    // An arithmetic shift floors toward negative infinity, so cell -1 lies in tile -1, not tile 0.
    int ti = ci >> 5, tj = cj >> 5;
    if (ti != lti || tj != ltj) {
      Tile t = tiles.get(key(ti, tj));
      // Missing tiles are inserted here, so reads in unpainted areas also allocate tiles.
      if (t == null) tiles.put(key(ti, tj), t = new Tile(ti, tj));
      lt = t;
      lti = ti;
      ltj = tj;
    }
    return lt;
  }

  private static int kOf(int ci, int cj) {
    // Row-major index inside the tile. Masking also wraps negative cells: kOf(33, -1) = (31 << 5)
    // | 1 = 993.
    return ((cj & 31) << 5) | (ci & 31);
  }

  /** Base-only height at a cell centre, memoised into the tile. */
  private double baseC(int ci, int cj) {
    Tile t = tileAtC(ci, cj);
    int k = P_B * TS2 + kOf(ci, cj);
    float c = t.v[k];
    // NOB marks an unsampled cell; the height is cast to float before caching, so every read
    // returns the float-rounded value.
    if (c == NOB) {
      t.v[k] = (float) base.at((ci + 0.5) * CELL, (cj + 0.5) * CELL);
      c = t.v[k];
    }
    return c;
  }

  private double heightC(int ci, int cj) {
    return baseC(ci, cj) + tileAtC(ci, cj).v[kOf(ci, cj)];
  }

  /** Height bilinearly sampled between the four surrounding cell centres. */
  private double heightBil(double px, double pz) {
    // Shifting by half a cell puts cell centres on integer coordinates; block x = 6 gives 6/4 −
    // 0.5 = 1.0, exactly the centre of cell 1.
    double x = px / CELL - 0.5, z = pz / CELL - 0.5; // cell-centre coordinates
    int i = (int) Math.floor(x), j = (int) Math.floor(z);
    double fx = x - i, fz = z - j;
    double h00 = heightC(i, j),
        h10 = heightC(i + 1, j),
        h01 = heightC(i, j + 1),
        h11 = heightC(i + 1, j + 1);
    return (h00 * (1 - fx) + h10 * fx) * (1 - fz) + (h01 * (1 - fx) + h11 * fx) * fz;
  }

  /**
   * Raw value of layer pl at cell (i, j); the tile is created if absent, so unpainted cells read
   * 0.
   */
  private double maskC(int pl, int i, int j) {
    return tileAtC(i, j).v[pl * TS2 + kOf(i, j)];
  }

  /** Bilinearly sampled layer value (same cell-centre layout as {@link #heightBil}). */
  private double maskBil(int pl, double px, double pz) {
    double x = px / CELL - 0.5, z = pz / CELL - 0.5;
    int i = (int) Math.floor(x), j = (int) Math.floor(z);
    double fx = x - i, fz = z - j;
    double m00 = maskC(pl, i, j),
        m10 = maskC(pl, i + 1, j),
        m01 = maskC(pl, i, j + 1),
        m11 = maskC(pl, i + 1, j + 1);
    return (m00 * (1 - fx) + m10 * fx) * (1 - fz) + (m01 * (1 - fx) + m11 * fx) * fz;
  }

  private static double clamp01(double v) {
    return Math.max(0, Math.min(1, v));
  }

  private static int clampI(int v, int lo, int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  /**
   * Rounds halves upward, so round(-2.5) is -2 and round(2.5) is 3.
   */
  private static int round(double v) {
    return (int) Math.floor(v + 0.5);
  }

  /** Brush falloff: 1 up to {@code hard}, eased to 0 at u = 1. */
  private static double falloff(double u, double hard) {
    // Example with hard 0.5: u 0.3 gives 1, u 0.75 gives Noise.smooth(0.25 / 0.5) =
    // Noise.smooth(0.5), and u 1 gives 0.
    if (u >= 1) return 0;
    if (u <= hard) return 1;
    // Reached only when hard < u < 1, so the divisor 1 − hard is never zero here.
    return Noise.smooth((1 - u) / (1 - hard));
  }

  /**
   * One dab's weight at (x, z) for a dab centred at (cx, cz). {@code ridge} = an oriented ridge
   * along {@code ang} with a wandering spine and noisy width; {@code blob} = noise-warped radius;
   * {@code spray} = noise-thresholded speckle; anything else = plain radial falloff.
   */
  private double dabW(
      String shape,
      double d,
      double r,
      double hard,
      double x,
      double z,
      double noise,
      double cx,
      double cz,
      double ang) {
    // The ridge weight ignores d and measures distance from a curved spine in a frame rotated by
    // ang, so r sets its length and hw sets its width.
    if (shape.equals("ridge")) {
      double lx = x - cx, lz = z - cz; // local frame about the dab centre
      double ca = Math.cos(ang), sa = Math.sin(ang);
      double a = lx * ca + lz * sa; // along
      double cr = -lx * sa + lz * ca; // across
      // t runs from -1 to 1 over the dab's length along the axis; points beyond either end get no
      // weight.
      double t = a / r;
      if (t <= -1 || t >= 1) return 0;
      double mod = 0.28 * Math.sin(2.4 * t + 0.6) + 0.12 * Math.sin(5.1 * t); // spine curve
      double sag = (Noise.fbm(pSd[13], 5000 + a, 5000, noise * 1.2, 2) - 0.5) * 0.3; // spine sway
      double spine = r * mod + sag * r;
      // Derivative of mod with respect to t (0.28·2.4 = 0.672, 0.12·5.1 = 0.612). Since spine =
      // r·mod and a = r·t, this is also the spine slope per unit along the axis, not counting the
      // noise sag.
      double slope = 0.672 * Math.cos(2.4 * t + 0.6) + 0.612 * Math.cos(5.1 * t); // d(spine)/da
      // Half width is 0.2r at t = 0 and narrows to 0.04r at the ends, times a noise factor of 0.75
      // + 0.5·fbm.
      double hw = r * 0.2 * (1 - 0.8 * Math.pow(Math.abs(t), 1.6))
          * (0.75 + 0.5 * Noise.fbm(pSd[12], 5000 + a, 5000 + cr, noise * 0.6, 2)); // half width
      // Ridges narrower than one block give no weight, so small radii can produce no ridge at all.
      if (hw <= 1) return 0;
      // Dividing the across offset by sqrt(1 + slope²) approximates the perpendicular distance to
      // the spine where the spine is tilted.
      double dist = Math.abs(cr - spine) / Math.sqrt(1 + slope * slope); // orthogonal to spine
      return falloff(dist / hw, hard);
    }
    // Noise is sampled relative to the dab centre, so every dab of a stroke shows the same blob or
    // spray pattern around its centre.
    double nx = x - cx + 5000, nz = z - cz + 5000; // dab-local noise sample
    double u = d / r;
    // Shifts the normalised distance by (0.5 − fbm)·1.4; a negative shift pushes the edge past r,
    // which is why stampDab scans 1.45·R for blobs.
    if (shape.equals("blob")) u += (0.5 - Noise.fbm(pSd[11], nx, nz, noise * 0.8, 3)) * 1.4;
    double w = falloff(u, hard);
    if (w <= 0) return 0;
    // Spray keeps weight only where the noise exceeds 0.45 and fades it in over the next 0.14,
    // leaving speckles inside the falloff.
    if (shape.equals("spray")) {
      double nz2 = Noise.fbm(pSd[12], nx, nz, noise * 0.4, 2);
      w *= Noise.smooth(clamp01((nz2 - 0.45) / 0.14));
    }
    return w;
  }

  /**
   * Weight of a stroke's dab centred at (cx, cz) at column (x, z), scaled by strength, with the
   * same clamps as {@link #stamp}.
   */
  public double brushWeight(Stroke k, double cx, double cz, double x, double z) {
    // These clamps match the ones stamp applies to its Dab, so the result equals stampDab's cell
    // weight times strength, before gain or spread.
    double r = Math.max(8, k.r());
    double hard = Math.max(0, Math.min(0.95, k.h()));
    double str = Math.max(0.02, Math.min(1, k.s()));
    String shape = k.sh() == null ? "round" : k.sh();
    double d = Math.hypot(x - cx, z - cz);
    double angle = k.a() * Math.PI / 180;
    // A noise scale of 0 or less falls back to 75, as it does in stamp.
    double raw = dabW(shape, d, r, hard, x, z, k.n() > 0 ? k.n() : 75, cx, cz, angle);
    return raw * str;
  }

  /** Biome-mask index for an id ({@code 0} = base biome). */
  private static int biomeIndex(String id) {
    if (id == null) return 0;
    // Indices are one-based so that 0 can mean the base biome; "minecraft:plains" gives 3, and an
    // unknown id gives 0, the same as none.
    for (int i = 0; i < PAINT_BIOMES.length; i++) if (PAINT_BIOMES[i].equals(id)) return i + 1;
    return 0;
  }

  /** Tools whose touched cells are marked for the fit pass. */
  private static boolean fitted(String tool) {
    // fit, biome and erase are excluded, so they never add fit marks; the smooth/turb branch of
    // stampDab marks its cells on its own.
    return switch (tool) {
      case "land", "sea", "mount", "nmount", "nhill", "raise", "lower", "smooth", "turb" -> true;
      default -> false;
    };
  }

  /** One stroke's clamped look, shared by all its dabs. */
  private static final class Dab {
    /**
     * Filled once per stroke in stamp and reused for every dab; only gain and spread change from
     * one segment to the next.
     */
    String tool, shape;
    double radius, hard, strength, noise, angle;
    /**
     * gain scales the additive tools (mount, nmount, nhill, raise, lower) and the turb
     * displacement; spread scales only the smooth blend.
     */
    double gain = 0.5, spread = 1; // per-segment factors from dab spacing
    int biomeIdx, tag;
  }

  private void stampDab(double cx, double cz, Dab d) {
    // A blob can reach past R because noise shrinks its distance, so its scan box is widened to
    // 1.45·R.
    double R = d.radius, bound = d.shape.equals("blob") ? R * 1.45 : R;
    String k = d.tool;
    // The cell range covers the dab's bounding square; floor and ceil keep partly covered cells on
    // every side.
    int ci0 = (int) Math.floor((cx - bound) / CELL), ci1 = (int) Math.ceil((cx + bound) / CELL);
    int cj0 = (int) Math.floor((cz - bound) / CELL), cj1 = (int) Math.ceil((cz + bound) / CELL);
    // cap is the box size, an upper bound on the cells that pass, so the arrays below never
    // overflow.
    int n = 0, cap = (ci1 - ci0 + 1) * (cj1 - cj0 + 1);
    int[] cci = new int[cap], ccj = new int[cap];
    double[] cw = new double[cap];
    for (int j = cj0; j <= cj1; j++)
      for (int i = ci0; i <= ci1; i++) {
        double bx = (i + 0.5) * CELL, bz = (j + 0.5) * CELL;
        double dd = Math.hypot(bx - cx, bz - cz);
        // Cells whose centre lies on or beyond the bound are skipped before the more costly shape
        // weight is computed.
        if (dd >= bound) continue;
        double wf = dabW(d.shape, dd, R, d.hard, bx, bz, d.noise, cx, cz, d.angle);
        // Weights of 0.003 or less are dropped, so faint fringes neither edit the layers nor set
        // fit marks.
        if (wf > 0.003) {
          cci[n] = i;
          ccj[n] = j;
          cw[n++] = wf;
        }
      }
    // A dab with no cell above the threshold leaves the layers and the fit marks untouched.
    if (n == 0) return;
    double g = d.gain, str = d.strength;

    // smooth/turb compute all new values first and write afterwards, so the dab never reads its
    // own output.
    if (k.equals("smooth") || k.equals("turb")) {
      boolean turb = k.equals("turb");
      float[] nh = new float[n];
      float[] nm = turb ? new float[4 * n] : null;
      byte[] nb = turb ? new byte[n] : null;
      // The smoothing radius in cells grows with R and strength. R 80 at strength 1 gives
      // round(80/4/3·1.0) = round(6.67) = 7, a 15-cell box, and the clamp keeps it within 2..14.
      int rr = clampI(round(R / CELL / 3.0 * (0.4 + 0.6 * str)), 2, 14);
      // Turb displacement in blocks: the noise scale times 0.45 times gain, later scaled by each
      // cell's weight.
      double sAmp = d.noise * 0.45 * g; // turb displacement amplitude
      float[] smoothH = null;
      int ox = 0, oz = 0, bw = 0, bh = 0;
      if (!turb) {
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (int q = 0; q < n; q++) {
          if (cci[q] < x0) x0 = cci[q];
          if (cci[q] > x1) x1 = cci[q];
          if (ccj[q] < z0) z0 = ccj[q];
          if (ccj[q] > z1) z1 = ccj[q];
        }
        // The apron widens the window by rr on every side, so touched cells near its edge still
        // average a full neighbourhood.
        x0 -= rr; x1 += rr; z0 -= rr; z1 += rr; // window apron
        ox = x0; oz = z0; bw = x1 - x0 + 1; bh = z1 - z0 + 1;
        float[] hh = new float[bw * bh], mid = new float[bw * bh];
        // One prefix-sum buffer sized for the longer side serves both passes; each mean is the
        // difference of two prefix sums divided by the clamped count.
        double[] pre = new double[Math.max(bw, bh) + 1];
        for (int j = 0; j < bh; j++)
          for (int i = 0; i < bw; i++) hh[j * bw + i] = (float) heightC(ox + i, oz + j);
        // A separable box filter: row means go into mid, then column means of mid give the mean
        // over a (2rr+1)² square, clipped at the window edge.
        for (int j = 0; j < bh; j++) { // horizontal moving average (clamped window)
          pre[0] = 0;
          for (int i = 0; i < bw; i++) pre[i + 1] = pre[i] + hh[j * bw + i];
          for (int i = 0; i < bw; i++) {
            int ilo = Math.max(0, i - rr), ihi = Math.min(bw - 1, i + rr);
            mid[j * bw + i] = (float) ((pre[ihi + 1] - pre[ilo]) / (ihi - ilo + 1));
          }
        }
        smoothH = new float[bw * bh];
        for (int i = 0; i < bw; i++) { // vertical pass completes the box mean
          pre[0] = 0;
          for (int j = 0; j < bh; j++) pre[j + 1] = pre[j] + mid[j * bw + i];
          for (int j = 0; j < bh; j++) {
            int jlo = Math.max(0, j - rr), jhi = Math.min(bh - 1, j + rr);
            smoothH[j * bw + i] = (float) ((pre[jhi + 1] - pre[jlo]) / (jhi - jlo + 1));
          }
        }
      }
      for (int q = 0; q < n; q++) {
        int i = cci[q], j = ccj[q];
        double w = cw[q] * str;
        if (!turb) {
          double cur = heightC(i, j);
          // Moves each height toward its local mean by min(1, w·0.7·spread); w 0.5 with spread 1
          // moves it 35% of the way.
          nh[q] = (float) (cur + (smoothH[(j - oz) * bw + (i - ox)] - cur) * Math.min(1, w * 0.7 * d.spread));
        } else {
          double X = (i + 0.5) * CELL, Z = (j + 0.5) * CELL;
          // tag shifts the noise per stroke so separate turb strokes warp differently, and the x
          // and z offsets use separate seeds.
          double sx = X + (Noise.fbm(pSd[14], X + d.tag, Z, d.noise, 3) - 0.5) * 2 * sAmp * w;
          double sz = Z + (Noise.fbm(pSd[15], X, Z + d.tag, d.noise, 3) - 0.5) * 2 * sAmp * w;
          // Height, masks and biome are all sampled at the same displaced point, so whole features
          // move together rather than the height alone.
          nh[q] = (float) heightBil(sx, sz);
          for (int layer = 0; layer < 4; layer++) nm[4 * q + layer] = (float) maskBil(P_M + layer, sx, sz);
          // A biome index cannot be blended, so it is taken from the cell nearest to the displaced
          // point.
          int si = round(sx / CELL - 0.5), sj = round(sz / CELL - 0.5);
          nb[q] = tileAtC(si, sj).biome[kOf(si, sj)];
        }
      }
      for (int q = 0; q < n; q++) {
        int i = cci[q], j = ccj[q];
        Tile t = tileAtC(i, j);
        int kk = kOf(i, j);
        // Heights are capped at MAXH and stored back as offsets from the cached base.
        t.v[kk] = (float) (Math.min(MAXH, nh[q]) - baseC(i, j));
        if (turb) {
          for (int layer = 0; layer < 4; layer++) t.v[(P_M + layer) * TS2 + kk] = nm[4 * q + layer];
          t.biome[kk] = nb[q];
        }
        // The fit mark keeps the strongest raw dab weight, not scaled by strength.
        t.v[P_FIT * TS2 + kk] = (float) Math.max(t.v[P_FIT * TS2 + kk], cw[q]);
      }
      return;
    }

    boolean fit = fitted(k);
    for (int q = 0; q < n; q++) {
      int i = cci[q], j = ccj[q];
      double w = cw[q] * str;
      double b = baseC(i, j);
      Tile t = tileAtC(i, j);
      float[] v = t.v;
      int kk = kOf(i, j);
      double X = (i + 0.5) * CELL, Z = (j + 0.5) * CELL;
      double h = b + v[kk];
      switch (k) {
        case "land" -> {
          // Land deck: 66 plus (fbm − 0.5)·3, a gently varying level to which land tools raise low
          // ground.
          double deck = 66 + (Noise.fbm(pSd[0], X, Z, 40, 2) - 0.5) * 3;
          // Only cells below the deck are lifted, and higher ground keeps its height; h 56 with
          // deck 66 and w 0.5 becomes 61.
          if (h < deck) h += (deck - h) * w;
          // Masks approach 1 by the fraction w, so a mask of 0.4 with w 0.5 becomes 0.7, while the
          // sea mask shrinks by the same fraction.
          v[P_M * TS2 + kk] += (1 - v[P_M * TS2 + kk]) * w;
          v[P_S * TS2 + kk] *= 1 - w;
          if (d.biomeIdx != 0) {
            v[P_BM * TS2 + kk] += (1 - v[P_BM * TS2 + kk]) * w;
            // The index is replaced only under strong weight or on cells without one, so weak dab
            // edges keep a biome painted earlier.
            if (w > 0.35 || t.biome[kk] == 0) t.biome[kk] = (byte) d.biomeIdx;
          }
        }
        case "sea" -> {
          // Sea floor: 55 − 8·fbm. Cells above it are pulled down by the fraction w, and deeper
          // cells are left alone.
          double floor = 55 - 8 * Noise.fbm(pSd[8], X, Z, 70, 2);
          if (h > floor) h += (floor - h) * w;
          v[P_S * TS2 + kk] += (1 - v[P_S * TS2 + kk]) * w;
          v[P_M * TS2 + kk] *= 1 - w;
          v[P_MT * TS2 + kk] *= 1 - w;
          dropBiome(t, kk, w);
        }
        case "mount" -> {
          double deck = 66 + (Noise.fbm(pSd[0], X, Z, 40, 2) - 0.5) * 3;
          if (h < deck) h += (deck - h) * w;
          v[P_M * TS2 + kk] += (1 - v[P_M * TS2 + kk]) * w;
          v[P_S * TS2 + kk] *= 1 - w;
          // Ridged noise: 1 − |2f − 1| equals 1 where fbm is 0.5 and falls away on both sides,
          // giving crest lines.
          double ridge = 1 - Math.abs(2 * Noise.fbm(pSd[1], X, Z, 75, 4) - 1);
          // Adds w^1.25 · (30 + 70·ridge) · gain, so at full weight and gain 1 the rise is 30 to
          // 100 blocks.
          h += Math.pow(w, 1.25) * (30 + 70 * ridge) * g;
          v[P_MT * TS2 + kk] += (1 - v[P_MT * TS2 + kk]) * w;
          dropBiome(t, kk, w);
        }
        case "nmount" -> {
          double deck = 66 + (Noise.fbm(pSd[0], X, Z, 40, 2) - 0.5) * 3; // lift to the land deck
          if (h < deck) h += (deck - h) * w;
          v[P_M * TS2 + kk] += (1 - v[P_M * TS2 + kk]) * w;
          v[P_S * TS2 + kk] *= 1 - w;
          // Unlike mount, the ridge frequency follows the stroke's noise scale, and the ridge term
          // is sharpened by the 1.4 power.
          double ridge = 1 - Math.abs(2 * Noise.fbm(pSd[4], X, Z, d.noise, 4) - 1);
          h += Math.pow(w, 1.2) * (25 + 85 * Math.pow(ridge, 1.4)) * g;
          v[P_MT * TS2 + kk] += (1 - v[P_MT * TS2 + kk]) * w;
          dropBiome(t, kk, w);
        }
        case "nhill" -> {
          double deck = 66 + (Noise.fbm(pSd[0], X, Z, 40, 2) - 0.5) * 3;
          if (h < deck) h += (deck - h) * w;
          v[P_M * TS2 + kk] += (1 - v[P_M * TS2 + kk]) * w;
          v[P_S * TS2 + kk] *= 1 - w;
          // Adds w·gain·fbm·16 of hill noise on top of the lifted deck.
          h += w * g * Noise.fbm(pSd[5], X, Z, d.noise * 0.8, 3) * 16;
        }
        case "raise" -> h += 20 * w * g;
        // Lowers by 20·w·gain but never below 51, and cells already below 51 stay unchanged; h 60
        // with w 1 and gain 0.5 gives max(51, 50) = 51.
        case "lower" -> h = Math.max(Math.min(h, 51), h - 20 * w * g);
        case "biome" -> {
          if (d.biomeIdx != 0) {
            v[P_BM * TS2 + kk] += (1 - v[P_BM * TS2 + kk]) * w;
            if (w > 0.35 || t.biome[kk] == 0) t.biome[kk] = (byte) d.biomeIdx;
          }
        }
        case "erase" -> {
          // Fades layers 0 through 5 (offset, masks and fit mark) toward 0 by w and leaves the
          // base cache plane intact.
          for (int layer = 0; layer <= P_FIT; layer++) v[layer * TS2 + kk] *= 1 - w;
          if (v[P_BM * TS2 + kk] < 0.01) {
            v[P_BM * TS2 + kk] = 0;
            t.biome[kk] = 0;
          }
          // The write below is skipped for erase because v[kk] has already been scaled in place.
          h = b + v[kk];
        }
        default -> {}
      }
      if (!k.equals("erase")) v[kk] = (float) (Math.min(MAXH, h) - b); // stored as an offset from the base height
      // Only fitted tools mark cells, so biome and erase strokes never ask for a fit.
      if (fit) v[P_FIT * TS2 + kk] = (float) Math.max(v[P_FIT * TS2 + kk], cw[q]);
    }
  }

  /**
   * Fades the biome mask by w and clears the index once the mask drops under 0.01, so the cell
   * reverts to the base biome.
   */
  private static void dropBiome(Tile t, int kk, double w) {
    float[] v = t.v;
    v[P_BM * TS2 + kk] *= 1 - w;
    if (v[P_BM * TS2 + kk] < 0.01) {
      v[P_BM * TS2 + kk] = 0;
      t.biome[kk] = 0;
    }
  }

  /** Commit one stroke into the layers; the "fit" tool runs the global fit pass instead. */
  public void stamp(Stroke st) {
    // The fit tool uses only strength, clamped to 0..1; its points and other fields are ignored,
    // and hasPaint is not set.
    if (st.t().equals("fit")) {
      fitAll(clamp01(st.s()));
      return;
    }
    // Set before any dab is stamped, so eval starts reading tiles after the first painting stroke.
    hasPaint = true;
    int[] p = st.p();
    double R = Math.max(8, st.r());
    Dab dab = new Dab();
    dab.tool = st.t();
    dab.radius = R;
    dab.hard = Math.max(0, Math.min(0.95, st.h()));
    dab.strength = Math.max(0.02, Math.min(1, st.s()));
    dab.noise = st.n() > 0 ? st.n() : 75;
    dab.shape = st.sh() == null ? "round" : st.sh();
    dab.angle = st.a() * Math.PI / 180;
    dab.biomeIdx = biomeIndex(st.b());
    // Reads the first point, so the stroke needs at least one x,z pair, which parse ensures; the
    // mask keeps the tag within 0..65535.
    dab.tag = (p[0] * 7919 + p[1] * 104729) & 0xFFFF; // per-stroke offset for the turb noise

    // Window tools use wider dab spacing (0.5·R) than the others (0.3·R), never below 4 blocks.
    boolean window = dab.tool.equals("smooth") || dab.tool.equals("turb")
        || dab.tool.equals("raise") || dab.tool.equals("lower");
    double spac = Math.max(4, R * (window ? 0.5 : 0.3));
    // Dabs are spaced along each segment; gain and spread follow the actual spacing.
    for (int k = 0; k < p.length / 2; k++) {
      dab.gain = 0.5;
      dab.spread = 1;
      double cx = p[2 * k], cz = p[2 * k + 1];
      if (k > 0) {
        double px = p[2 * k - 2], pz = p[2 * k - 1];
        double len = Math.hypot(cx - px, cz - pz);
        // m interior dabs split the segment evenly. Example with R 80 and a non-window tool:
        // spacing 24 and length 100 give m 4 and gap 20, so dabs fall at 20, 40, 60 and 80, plus
        // the endpoint at 100.
        int m = (int) Math.floor(len / spac);
        double gap = len / (m + 1);
        // In that example gain is min(1, 20/104) ≈ 0.19 and spread is min(3, 20/24) ≈ 0.83, so
        // closer dabs each contribute less.
        dab.gain = Math.min(1, gap / (1.3 * R));
        dab.spread = Math.min(3, gap / (0.3 * R));
        // The segment's start is not stamped again here, because it was stamped as the previous
        // endpoint.
        for (int i = 1; i <= m; i++) {
          stampDab(px + (cx - px) * i / (m + 1), pz + (cz - pz) * i / (m + 1), dab);
        }
      }
      // The first point is stamped alone with the default gain 0.5 and spread 1; every later
      // endpoint uses its own segment's values.
      stampDab(cx, cz, dab);
    }
  }

  // ---- fit pass ----------------------------------------------------------------------------

  /**
   * Reshapes the cells marked by fitted tools (plus nearby unpainted coastal land) toward a
   * natural coast profile, blended by {@code strength}, then clears the fit marks.
   */
  private void fitAll(double strength) {
    // 1. Bounding box of the marked cells.
    int ci0 = Integer.MAX_VALUE, ci1 = Integer.MIN_VALUE, cj0 = Integer.MAX_VALUE, cj1 = Integer.MIN_VALUE;
    // Scans the fit plane of every tile, including tiles created only by reads, to bound all
    // marked cells.
    for (Tile t : tiles.values())
      for (int k = 0; k < TS2; k++)
        if (t.v[P_FIT * TS2 + k] > 0.02) {
          int i = t.ti * TS + (k & 31), j = t.tj * TS + (k >> 5);
          if (i < ci0) ci0 = i;
          if (i > ci1) ci1 = i;
          if (j < cj0) cj0 = j;
          if (j > cj1) cj1 = j;
        }
    if (ci1 < ci0) return; // nothing marked
    // 2. Margin wide enough for the coast band.
    double coastSlope = s.x("coast_slope");
    // Coast band width in blocks: coast_slope 50 gives max(3, 12·(1.8 − 0.75)) = 12.6, and steeper
    // slopes narrow it down to 3.
    double bandC = Math.max(3, 12 * (1.8 - 1.5 * coastSlope / 100));
    double reachB = s.x("beach_width") + bandC + 12;
    // Margin in cells: with beach_width 10 the reach is 10 + 12.6 + 12 = 34.6, so mg =
    // ceil(max(70, 42.6)/4) = 18.
    int mg = (int) Math.ceil(Math.max(70, reachB + 8) / CELL);
    ci0 -= mg;
    ci1 += mg;
    cj0 -= mg;
    cj1 += mg;
    int W0 = (ci1 - ci0 + 1), H0 = (cj1 - cj0 + 1);
    // Very large boxes are skipped entirely, and the fit marks then stay set because the clearing
    // step is never reached.
    if ((long) W0 * H0 > 1_500_000L) return; // area too large — skip

    // 3. Snapshot heights over the box and the land mask.
    float[] hh = new float[W0 * H0];
    byte[] land = new byte[W0 * H0];
    for (int j = 0; j < H0; j++)
      for (int i = 0; i < W0; i++) {
        double sh = heightC(ci0 + i, cj0 + j);
        hh[j * W0 + i] = (float) sh;
        // The snapshot means every cell below is fitted against heights from before this pass,
        // even after its neighbours are rewritten.
        land[j * W0 + i] = (byte) (sh >= SEA ? 1 : 0);
      }

    // 4. Chamfer distance (orthogonal 3, diagonal 4) to the nearest land/water transition.
    final int INF = 1_000_000_000;
    int[] de = new int[W0 * H0];
    for (int j = 0; j < H0; j++)
      for (int i = 0; i < W0; i++) {
        int k = j * W0 + i;
        // Seed cells are those with a 4-neighbour on the other side of sea level, so the shore is
        // seeded on both sides.
        boolean b = (i > 0 && land[k - 1] != land[k]) || (i < W0 - 1 && land[k + 1] != land[k])
            || (j > 0 && land[k - W0] != land[k]) || (j < H0 - 1 && land[k + W0] != land[k]);
        de[k] = b ? 0 : INF;
      }
    // Forward and backward raster passes spread the chamfer distances; an orthogonal step costs 3,
    // so dividing by 3 later gives cells.
    for (int j = 0; j < H0; j++)
      for (int i = 0; i < W0; i++) {
        int k = j * W0 + i, e = de[k];
        if (i > 0) e = Math.min(e, de[k - 1] + 3);
        if (j > 0) {
          e = Math.min(e, de[k - W0] + 3);
          if (i > 0) e = Math.min(e, de[k - W0 - 1] + 4);
          if (i < W0 - 1) e = Math.min(e, de[k - W0 + 1] + 4);
        }
        de[k] = e;
      }
    for (int j = H0 - 1; j >= 0; j--)
      for (int i = W0 - 1; i >= 0; i--) {
        int k = j * W0 + i, e = de[k];
        if (i < W0 - 1) e = Math.min(e, de[k + 1] + 3);
        if (j < H0 - 1) {
          e = Math.min(e, de[k + W0] + 3);
          if (i < W0 - 1) e = Math.min(e, de[k + W0 + 1] + 4);
          if (i > 0) e = Math.min(e, de[k + W0 - 1] + 4);
        }
        de[k] = e;
      }

    // 5. Chamfer distance to the nearest marked cell.
    int[] dm = new int[W0 * H0];
    // Cells marked above 0.02 seed the second distance field, and every other cell starts at INF.
    for (int j = 0; j < H0; j++)
      for (int i = 0; i < W0; i++) dm[j * W0 + i] = tileAtC(ci0 + i, cj0 + j).v[P_FIT * TS2 + kOf(ci0 + i, cj0 + j)] > 0.02 ? 0 : INF;
    for (int j = 0; j < H0; j++)
      for (int i = 0; i < W0; i++) {
        int k = j * W0 + i, d = dm[k];
        if (i > 0) d = Math.min(d, dm[k - 1] + 3);
        if (j > 0) {
          d = Math.min(d, dm[k - W0] + 3);
          if (i > 0) d = Math.min(d, dm[k - W0 - 1] + 4);
          if (i < W0 - 1) d = Math.min(d, dm[k - W0 + 1] + 4);
        }
        dm[k] = d;
      }
    for (int j = H0 - 1; j >= 0; j--)
      for (int i = W0 - 1; i >= 0; i--) {
        int k = j * W0 + i, d = dm[k];
        if (i < W0 - 1) d = Math.min(d, dm[k + 1] + 3);
        if (j < H0 - 1) {
          d = Math.min(d, dm[k + W0] + 3);
          if (i < W0 - 1) d = Math.min(d, dm[k + W0 + 1] + 4);
          if (i > 0) d = Math.min(d, dm[k + W0 - 1] + 4);
        }
        dm[k] = d;
      }

    // 6. Blend each eligible cell toward the natural coast height.
    double noise = s.x("coast_wiggle") / 100.0;
    double rough = s.x("rough") / 100.0;
    double hillScale = s.x("hill_scale") / 100.0;
    for (int j = 0; j < H0; j++)
      for (int i = 0; i < W0; i++) {
        int ci = ci0 + i, cj = cj0 + j;
        Tile t = tileAtC(ci, cj);
        float[] v = t.v;
        int k = kOf(ci, cj);
        double fit = v[P_FIT * TS2 + k];
        // Marked cells get a fixed fit of 0.3; unmarked cells qualify only as land within reachB
        // blocks of both the shore and the marked area.
        if (fit <= 0.02) {
          // Unmarked cell: only land near both the coast and the marked area, fading with
          // distance from the marked area.
          double wM = Math.min(dm[j * W0 + i], 100_000) / 3.0 * CELL; // distance out of the marked area
          // Distances are capped, then chamfer units become blocks through /3 · CELL, so 6 units
          // is 2 cells, or 8 blocks.
          if (land[j * W0 + i] == 0 || Math.min(de[j * W0 + i], 2000) / 3.0 * CELL > reachB
              || wM > reachB) continue;
          // Fit fades linearly with distance from the marked area: with reachB 34.6 and wM 16 it
          // is 0.3·(1 − 0.46) ≈ 0.16.
          fit = 0.3 * (1 - wM / reachB);
          if (fit <= 0.02) continue;
        } else {
          fit = 0.3;
        }
        int kk = j * W0 + i;
        double X = (ci + 0.5) * CELL, Z = (cj + 0.5) * CELL;
        double H = hh[kk];
        // Signed distance from the shore in blocks, positive on land and negative in water, moved
        // 2 blocks away from zero so boundary cells still take a side.
        double depth = (land[kk] != 0 ? 1 : -1) * (Math.min(de[kk], 2000) / 3.0 * CELL + 2);
        // Coast wiggle shifts the distance by (fbm − 0.5)·16·noise blocks, moving where the
        // profile puts the shore.
        double dn = depth + (Noise.fbm(pSd[8], X, Z, 45, 3) - 0.5) * 2 * 8 * noise;
        double nb = (Noise.fbm(pSd[10], X, Z, 130 * hillScale, 4) - 0.5) * 2;
        double nd = (Noise.fbm(pSd[9], X, Z, 30 * hillScale, 3) - 0.5) * 2;
        // natInland is never below 62; rough scales how far two noise octaves move it from 74.
        double natInland = 60 + Math.max(2, 14 + (14 * nb + 4 * nd) * rough * 0.8);
        // Passing max(H, natInland) keeps the inland target from going below the current height,
        // so fitting never cuts down existing high ground there.
        double nat = coastH(dn, Math.max(H, natInland), X, Z);
        // Land always migrates fully; in water the factor shrinks as dn falls toward −40, where
        // its input clamps to 0.
        double migr = dn > 0 ? 1 : Noise.smooth(clamp01((40 + dn) / 40));
        // For marked cells the fit term is Noise.smooth(1). Strength scales everything, so a
        // strength-0 fit stroke leaves heights unchanged but still clears the marks.
        double m = clamp01(strength) * Noise.smooth(clamp01(fit / 0.3)) * migr;
        // The result is capped at MAXH and stored as an offset from the cached base.
        if (m > 0) v[k] = (float) (Math.min(MAXH, H + (nat - H) * m) - baseC(ci, cj));
      }

    // 7. Clear the fit marks.
    for (Tile t : tiles.values()) Arrays.fill(t.v, P_FIT * TS2, (P_FIT + 1) * TS2, 0f);
  }

  /**
   * Natural coast height at a signed distance from the shore: a seabed that deepens offshore, an
   * optional beach shelf, then a blend into {@code hHi} over the coast band.
   */
  private double coastH(double d, double hHi, double wx, double wz) {
    // Offshore the seabed drops 1 block per 5 blocks of distance, to at most 17 below 60: d −30
    // gives 54 and d −100 gives 43.
    if (d <= 0) return 60 - Math.min(17, -d / 5); // seabed, at most 17 below 60
    double hs = s.x("hill_scale") / 100.0;
    double bw = s.x("beach_width");
    double slope = s.x("coast_slope") / 100.0;
    double bandC = Math.max(3, 12 * (1.8 - 1.5 * slope)); // same band as the reach in fitAll
    double tDip = (Noise.fbm(pSd[9], wx, wz, 30 * hs, 3) - 0.5) * 2;
    // With a beach, a shelf rises from 60 by 3.6 + 0.9·(0.5 + 0.5·tDip) blocks over the first 1.5
    // + 0.15·beach_width blocks.
    double shelf = bw > 0
        ? 60 + (3.6 + 0.9 * (0.5 + 0.5 * tDip)) * Noise.smooth(Math.min(1, d / (1.5 + 0.15 * bw)))
        : 60;
    // The blend from shelf to hHi starts beach_width blocks inland and finishes over bandC blocks;
    // with no beach and bandC 12, d 6 gives Noise.smooth(0.5).
    double e = Noise.smooth(Math.max(0, Math.min(1, (d - bw) / bandC)));
    return shelf + (hHi - shelf) * e;
  }

  /**
   * Painted layers bilinearly blended at a block position: [height offset, land mask, sea mask,
   * mountain mask, biome mask, biome index]. The biome index comes from the cell with the largest
   * weighted biome mask. Returns {@code null} when nothing is painted here.
   */
  double[] eval(double x, double z) {
    // Returns before touching any tile, so evaluation on an unpainted layer allocates nothing.
    if (!hasPaint) return null;
    double gx = x / CELL - 0.5, gz = z / CELL - 0.5; // cell centres
    int i0 = (int) Math.floor(gx), j0 = (int) Math.floor(gz);
    double fx = gx - i0, fz = gz - j0;
    boolean any = false;
    double[] M = new double[6];
    double bmw = -1;
    for (int cj = j0; cj <= j0 + 1; cj++)
      for (int ci = i0; ci <= i0 + 1; ci++) {
        // Bilinear weight of this corner: fx or 1 − fx along x times fz or 1 − fz along z, so the
        // four weights sum to 1.
        double w = ((ci - i0 != 0) ? fx : 1 - fx) * ((cj - j0 != 0) ? fz : 1 - fz);
        // A plain map lookup instead of tileAtC, so evaluation never creates tiles and leaves the
        // one-tile cache alone; a missing tile counts as zero.
        Tile t = tiles.get(key(ci >> 5, cj >> 5));
        if (t == null) continue;
        int kk = kOf(ci, cj);
        for (int layer = 0; layer <= P_BM; layer++) {
          double c = t.v[layer * TS2 + kk];
          // any needs some layer magnitude above 1e-4, so cells with only tiny leftovers after an
          // erase still give null.
          if (c != 0) {
            M[layer] += c * w;
            if (Math.abs(c) > 1e-4) any = true;
          }
        }
        // bmw starts at −1, so the first existing tile always sets M[5], even with a zero biome
        // mask; later cells replace it only with a strictly larger weighted mask.
        double lw = t.v[P_BM * TS2 + kk] * w;
        if (lw > bmw) {
          bmw = lw;
          // Masking with 0xFF reads the stored byte as 0..255, where 0 means the base biome.
          M[5] = t.biome[kk] & 0xFF;
        }
      }
    // Layer sums cover only cells in existing tiles, so near a missing tile the weights can sum to
    // less than 1.
    return any ? M : null;
  }

  // ---- biome override -------------------------------------------------------------------------

  /**
   * Biome at a column given the layers from {@link #eval}: land without an island becomes beach
   * or plains, high painted mountains get mountain biomes, and a painted biome mask wins on land
   * (or in water for ocean ids).
   */
  String biome(double wx, double wz, int h, boolean noIsland, String state, double[] M) {
    // Starts from the caller's biome, and each later rule may overwrite it, so painted masks win
    // over mountains, which win over the no-island beach/plains choice.
    String pb = state;
    // Land without an island at heights 63 and 64 becomes beach; higher land becomes plains.
    if (h >= SEA && noIsland) pb = h <= SEA + 1 ? "minecraft:beach" : "minecraft:plains";
    double mF = M[3], bmask = M[4];
    // Needs a mountain mask above 0.25 and a height of at least 98: 150 and up is frozen peaks,
    // 120 to 149 is snowy slopes, and below that noise picks stony peaks or grove.
    if (mF > 0.25 && h >= SEA + 35) {
      if (h >= 150) pb = "minecraft:frozen_peaks";
      else if (h >= 120) pb = "minecraft:snowy_slopes";
      else pb = Noise.fbm(pSd[3], wx, wz, 55, 2) > 0.62
          ? "minecraft:stony_peaks" : "minecraft:grove";
    }
    // The 0.5 mask threshold is shifted by (fbm − 0.5)·0.6, so painted biome edges break up
    // instead of following a smooth contour.
    if (M[5] > 0 && bmask > 0.5 + (Noise.fbm(pSd[2], wx, wz, 25, 2) - 0.5) * 0.6) {
      // M[5] is one-based, matching biomeIndex.
      String id = PAINT_BIOMES[(int) M[5] - 1];
      boolean isWater = id.contains("ocean");
      // Ocean ids apply only below sea level and all other ids only at or above it, so a painted
      // land biome never lands underwater.
      if (isWater ? h < SEA : h >= SEA) pb = id;
    }
    return pb;
  }

  // ---- tool names -----------------------------------------------------------------------------

  public static final List<String> TOOLS =
      List.of("land", "sea", "mount", "nmount", "nhill", "smooth", "turb", "raise", "lower",
          "biome", "erase", "fit", "bpt", "lake", "river", "mtn", "peak");
}
