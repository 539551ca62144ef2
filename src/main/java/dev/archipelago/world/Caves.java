package dev.archipelago.world;

import java.util.List;

/**
 * Headless 3D cave carving for the archipelago, computed per chunk.
 *
 * <p>Three structures carve the solid volume below the surface:<ul>
 * <li><b>halls</b> — smooth large-scale noise caverns;
 * <li><b>tubes</b> — tunnels where two noise fields are both near zero, at two scales;
 * <li><b>ravines</b> — long meandering canyon cuts from the layout's ravine specs.
 * </ul>
 * Halls and tubes are scaled by {@code cavesPercent} ({@code 0} = none), ravines by {@code ravinesPercent}.
 */
public final class Caves {

    /** {@link #carve} cell values: {@code 0} = untouched, {@code 1} = air, {@code 2} = lava. */
    public static final byte NONE = 0, AIR = 1, LAVA = 2;

    /** Carved cells at or below this y become lava instead of air. */
    public static final int LAVA_Y = -54;

    private final boolean underSea;
    private final double halls, tunnels, ravines;
    private final Perlin3 hallA, tubeA1, tubeA2, tubeB1, tubeB2;

    /**
     * @param cavesPercent density of the halls and tubes, {@code 0} disables them;
     *     {@code ravinesPercent} independently scales the ravines.
     */
    public Caves(long seed, int cavesPercent, int ravinesPercent, boolean underSea) {
        this.underSea = underSea;
        this.halls = cavesPercent / 100.0;
        this.tunnels = cavesPercent / 100.0;
        this.ravines = ravinesPercent / 100.0;
        this.hallA = new Perlin3(seed, 201);
        this.tubeA1 = new Perlin3(seed, 202);
        this.tubeA2 = new Perlin3(seed, 203);
        this.tubeB1 = new Perlin3(seed, 204);
        this.tubeB2 = new Perlin3(seed, 205);
    }

    public boolean enabled() { return halls > 0 || ravines > 0; }

    /** Cubic smoothstep, clamped to {@code [0,1]}. */
    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /**
     * Ravine cut for column {@code (x,z)} with surface {@code surf}: returns {@code {frac,localDepth}} of
     * the first spec whose meandering centerline lies within 1.5 half-widths, else {@code null}. Only
     * columns between 6 and 55 blocks above sea are cut.
     *
     * <p>Spec layout: [0]=x, [1]=z, [2]=dirX, [3]=dirZ, [4]=length, [5]=wiggleAmp, [6]=wigglePhase,
     * [7]=half-width, [8]=maxDepth.
     */
    private double[] ravine(int x, int z, int surf, int sea, java.util.List<double[]> specs) {
        if (ravines <= 0 || surf < sea + 6 || surf > sea + 55) return null;
        for (double[] rv : specs) {
            double ddx = x - rv[0], ddz = z - rv[1];
            // Project onto the spec's direction: position along the ravine and across it.
            double along = ddx * rv[2] + ddz * rv[3];
            double side = -ddx * rv[3] + ddz * rv[2];
            double len = rv[4];
            double t = along / len + 0.5;
            if (t <= 0 || t >= 1) continue;
            // Wiggle: 1.2 sine periods across the length; distance is measured perpendicular to the curve.
            double wave = rv[5] * Math.sin(2 * Math.PI * 1.2 * t + rv[6]);
            double wslope = rv[5] * 2 * Math.PI * 1.2 / len * Math.cos(2 * Math.PI * 1.2 * t + rv[6]);
            double perp = Math.abs(side - wave) / Math.sqrt(1 + wslope * wslope);
            double endcap = smooth(Math.min(t, 1 - t) / 0.2);
            // Width and depth both taper toward the ends.
            double half = rv[7] * (0.4 + 0.6 * endcap);
            if (perp < half * 1.5) return new double[]{perp / half, rv[8] * (0.65 + 0.35 * endcap)};
        }
        return null;
    }

    /**
     * Returns a {@code 16*16*height} flat array indexed {@code [(z*16+x)*height + (y-minY)]} with values
     * {@link #NONE}/{@link #AIR}/{@link #LAVA}, where {@code surf[z*16+x]} is the column's surface y.
     * {@code ravineSpecs} are the ravine specs checked by {@link #ravine}.
     */
    public byte[] carve(int x0, int z0, int minY, int height, int[] surf, int sea, java.util.List<double[]> ravineSpecs) {
        byte[] out = new byte[16 * 16 * height];
        int maxSurf = minY;
        for (int s : surf) maxSurf = Math.max(maxSurf, s);
        // The coarse grid spans from minY up to the highest surface in the chunk plus one spare
        // layer, so tri can always read gy+1; e.g. minY -64, top 70 gives 134/4+2 = 35 layers.
        int ny = (maxSurf - minY) / 4 + 2;
        // Each field holds 5x5 corner columns per layer, one more than the 4 cells per axis, so
        // lx>>2 + 1 stays in range for lx up to 15.
        float[] fa = new float[25 * ny], fb1 = new float[25 * ny], fb2 = new float[25 * ny], fc1 = new float[25 * ny], fc2 = new float[25 * ny];
        // Noise is sampled on a coarse 4-block grid and interpolated per block.
        if (halls > 0) {
            for (int gx = 0; gx < 5; gx++) for (int gz = 0; gz < 5; gz++) for (int gy = 0; gy < ny; gy++) {
                double wx = x0 + gx * 4, by = minY + gy * 4, wz = z0 + gz * 4; int i = (gx * 5 + gz) * ny + gy;
                fa[i] = (float) hallA.fbm2(wx / 70.0, by / 38.0, wz / 70.0);
                fb1[i] = (float) tubeA1.noise(wx / 52.0, by / 34.0, wz / 52.0);
                fb2[i] = (float) tubeA2.noise(wx / 52.0, by / 34.0, wz / 52.0);
                fc1[i] = (float) tubeB1.noise(wx / 30.0, by / 20.0, wz / 30.0);
                fc2[i] = (float) tubeB2.noise(wx / 30.0, by / 20.0, wz / 30.0);
            }
        }
        // The gate falls as density rises and is capped at twice the default: cavesPercent 100
        // gives 0.44 - 0.14 = 0.30, and 200 or more gives 0.16.
        double hallBase = 0.44, hallSlope = 0.14, hallJit = 0.28, gate = hallBase - hallSlope * Math.min(2.0, halls);
        // Tube half-width grows with density but saturates at 1.6x; cavesPercent 100 gives 0.06,
        // and 220 or more gives 0.096.
        double tunnelW = 0.06 * Math.min(1.6, 0.5 + 0.5 * tunnels);
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            int col = lz * 16 + lx, s = surf[col];
            boolean aquatic = s < sea - 1;
            // Columns below the waterline are left solid unless underSea is set, so seabeds do not
            // open onto caves.
            if (aquatic && !underSea) continue;
            // Columns within 24 blocks of the floor get no carving at all.
            if (s < minY + 24) continue;
            double[] rv = ravine(x0 + lx, z0 + lz, s, sea, ravineSpecs);
            int base = col * height;
            int gx = lx >> 2, gz = lz >> 2; double fx = (lx & 3) / 4.0, fz = (lz & 3) / 4.0;
            // The bottom six layers are never carved, so the base floor stays intact.
            int upperMin = minY + 6;
            for (int y = upperMin; y <= s; y++) {
                int depth = s - y; boolean carve = false;
                // rv[0] is the distance across the ravine in half-widths; the cut is full depth at
                // the centerline and 40% depth at the edge, e.g. rv[0] 0.5 keeps 85% of the depth.
                if (rv != null && depth < rv[1] * (1.0 - 0.6 * Math.pow(Math.min(1.0, rv[0]), 2)) && rv[0] < 1.0) carve = true;
                if (!carve && halls > 0) {
                    // Solid roof kept above halls and tubes: 18 blocks under water, 9 on land, and
                    // none inside 1.6 half-widths of a ravine so caves can open into its walls.
                    double surfBuffer = aquatic ? 18.0 : (rv != null && rv[0] < 1.6) ? 0.0 : 9.0;
                    if (depth >= surfBuffer) {
                        int gy = (y - minY) >> 2; double fy = ((y - minY) & 3) / 4.0;
                        // bufferFade is 1 right at the buffer and 0 from 14 blocks below it,
                        // raising the hall gate and narrowing tubes near the roof so openings thin
                        // out toward the surface.
                        double bufferFade = smooth((surfBuffer + 14.0 - depth) / 14.0);
                        // Zero at and above y 0 and full at y -64 and below, lowering the hall
                        // gate by up to 0.05 so deep halls grow larger.
                        double depthFade = smooth(-y / 64.0);
                        double hd = tri(fa, gx, gz, gy, fx, fz, fy, ny);
                        if (hd > gate + hallJit * bufferFade - 0.05 * depthFade) carve = true;
                        if (!carve) {
                            double n0 = tri(fb1, gx, gz, gy, fx, fz, fy, ny), n1 = tri(fb2, gx, gz, gy, fx, fz, fy, ny);
                            double w = tunnelW * (1.0 - 0.6 * bufferFade);
                            // A tube is where both fields are near zero at once, the intersection
                            // of two noise surfaces, which gives a line rather than a sheet.
                            if (Math.abs(n0) < w && Math.abs(n1) < w) carve = true;
                            else {
                                double m0 = tri(fc1, gx, gz, gy, fx, fz, fy, ny), m1 = tri(fc2, gx, gz, gy, fx, fz, fy, ny);
                                // The finer second tube set uses 55% of the width.
                                double w2 = tunnelW * 0.55 * (1.0 - 0.6 * bufferFade);
                                if (Math.abs(m0) < w2 && Math.abs(m1) < w2) carve = true;
                            }
                        }
                    }
                }
                // Cells at or below LAVA_Y become lava rather than air, whichever structure carved
                // them.
                if (carve) out[base + (y - minY)] = y <= LAVA_Y ? LAVA : AIR;
            }
        }
        return out;
    }

    /** Trilinear over the 5x5xNY coarse cube for one scalar field. */
    private static double tri(float[] f, int gx, int gz, int gy, double fx, double fz, double fy, int ny) {
        // Indexes match carve's layout (gx*5+gz)*ny+gy; callers must pass gy below ny-1 because
        // i+1 reads the layer above.
        int i00 = (gx*5+gz)*ny + gy, i10 = ((gx+1)*5+gz)*ny + gy, i01 = (gx*5+gz+1)*ny + gy, i11 = ((gx+1)*5+gz+1)*ny + gy;
        double a = f[i00] + fy*(f[i00+1]-f[i00]), b = f[i10] + fy*(f[i10+1]-f[i10]);
        double c = f[i01] + fy*(f[i01+1]-f[i01]), d = f[i11] + fy*(f[i11+1]-f[i11]);
        // Interpolates along y, then x, then z.
        return (a + fx*(b-a)) + fz*((c + fx*(d-c)) - (a + fx*(b-a)));
    }
}
