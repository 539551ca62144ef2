package dev.archipelago.world;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lowland biome selection: hand-painted biome points (BPoint) and the jittered automatic cell
 * field (pick/cellIndex/counts). */
final class BiomeCells {
	private final ArchipelagoLayout L;
	/** Cell size grows with the square root of the main island size above 1000; smaller islands
	 * keep scale 1. */
	private double sizeScale() { return Math.max(1.0, Math.sqrt(L.s.mainSize() / 1000.0)); }

	BiomeCells(ArchipelagoLayout layout) { this.L = layout; }

	/** One painted biome disc: centre, radius, biome (null = share-weighted draw), strength 0..1
	 * and edge noise 0..1. */
	record BPoint(double x, double z, double r, String biome, double strength, double noise) {}

	/** Painted biome points; copy-on-write so readers can iterate while painting adds more. */
	final List<BPoint> bptList = new CopyOnWriteArrayList<>();

	/** Adds a painted biome point from a stroke, clamping radius, strength and noise. */
	void addPoint(Paint.Stroke st) {
		if (st.p().length < 2) return;
		// The radius is clamped to 10..400, strength to 0..1, and noise from 0..100 down to 0..1;
		// a stroke with fewer than two coordinates is ignored above.
		bptList.add(new BPoint(st.p()[0], st.p()[1], Math.max(10, Math.min(400, st.r())),
				st.b(), Math.max(0, Math.min(1, st.s())), Math.max(0, Math.min(100, st.n())) / 100.0));
	}

	/** Lowland biome at a column; a positive climate_eff swaps in a climate variant. */
	String lowland(ArchipelagoLayout.Island is, int x, int z, boolean plateau) {
		String base = lowlandBase(is, x, z, plateau);
		int climate = L.s.x("climate_eff");
		return climate <= 0 ? base : variant(is, x, z, base, climate);
	}

	/** Swaps the base biome for a related variant depending on climate_eff; other biomes pass through. */
	private String variant(ArchipelagoLayout.Island is, int x, int z, String b, int climate) {
		// Low-frequency noise so each swap covers a coherent patch.
		double u = Noise.fbm(is.seed + 91, x, z, 55, 2), v = Noise.fbm(is.seed + 92, x, z, 30, 2);
		switch (climate) {
			case 2: return b.equals("minecraft:badlands") ? (u > 0.58 ? "minecraft:wooded_badlands" : b) : b;
			case 3: // snowy variants; ice spikes where v is high
				return b.equals("minecraft:taiga") ? (u < 0.40 ? "minecraft:taiga"
						: (u < 0.46 ? "minecraft:old_growth_pine_taiga" : "minecraft:snowy_taiga"))
						: b.equals("minecraft:plains") ? (v > 0.70 ? "minecraft:ice_spikes" : "minecraft:snowy_plains")
						: b.equals("minecraft:forest") ? "minecraft:grove" : b;
			case 4: // jungle split into bamboo and sparse jungle
				return b.equals("minecraft:jungle") ? (u < 0.38 ? "minecraft:bamboo_jungle" : (u > 0.62 ? "minecraft:sparse_jungle" : b)) : b;
			case 5: // swamp partly turns mangrove
				return b.equals("minecraft:swamp") ? (u > 0.55 ? "minecraft:mangrove_swamp" : b) : b;
			case 6: // plains partly turn meadow
				return b.equals("minecraft:plains") ? (u > 0.50 ? "minecraft:meadow" : b) : b;
			case 7: // fewer meadows than case 6
				return b.equals("minecraft:plains") ? (u > 0.60 ? "minecraft:meadow" : b) : b;
			default: return b;
		}
	}

	/** Lowland biome before climate variants. */
	private String lowlandBase(ArchipelagoLayout.Island is, int x, int z, boolean plateau) {
		double[] cum = L.start().zones.lowCum;
		double total = cum[cum.length - 1];
		// With no positive share weights, every column is forest.
		if (total <= 0) return "minecraft:forest";
		if (L.s.x("biome_style") <= 0 && !L.hasBiomePoints()) {
			// style 0 without painted points: Voronoi of jittered anchors on a unit grid.
			double blur = L.s.x("border_blur") / 100.0;
			double patch = Math.max(24, Math.min(500, 90 * L.s.x("biome_patch") / 100.0));
			double wx = (Noise.fbm(is.seed + 71, x, z, 70, 3) - .5) * 2 * 30 * blur;
			double wz = (Noise.fbm(is.seed + 72, x, z, 70, 3) - .5) * 2 * 30 * blur;
			double px = (x + wx) / patch, pz = (z + wz) / patch;          // patch units
			long bcx = 0, bcz = 0; double best = Double.MAX_VALUE;
			for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
				long cx = (long) Math.floor(px) + dx, cz = (long) Math.floor(pz) + dz;
				// Anchors sit in the middle 60% of each cell, so the 3x3 neighbourhood always
				// contains the nearest one.
				double qx = cx + .2 + .6 * Noise.unit(Noise.hash(is.seed + 75, cx, cz));
				double qz = cz + .2 + .6 * Noise.unit(Noise.hash(is.seed + 76, cx, cz));
				double d = (px - qx) * (px - qx) + (pz - qz) * (pz - qz);
				if (d < best) { best = d; bcx = cx; bcz = cz; }
			}
			double u = Noise.unit(Noise.hash(is.seed + 77, bcx, bcz)) * total;
			// cum[2] - cum[1] is the share of index 2, so the plateau plains override applies only
			// when that biome has weight.
			if (plateau && cum[2] - cum[1] > 0
					&& Noise.unit(Noise.hash(is.seed + 78, bcx, bcz)) < .55) return "minecraft:plains";
			for (int i = 0; i < cum.length; i++) if (u < cum[i]) return ArchipelagoLayout.LOW_IDS[i];
			return ArchipelagoLayout.LOW_IDS[cum.length - 1];
		}

		long[] cell = new long[3];
		String mine = pick(is, x, z, cell);                 // painted biome, or null with the winning cell
		return mine != null ? mine : autoCellBiome(is, cell[0], cell[1], (int) cell[2], plateau);
	}

	/** Biome of an automatic cell; k < 0 (no cell found) falls back to the biome with the largest
	 * weighted share. */
	private String autoCellBiome(ArchipelagoLayout.Island is, long cx, long cz, int k, boolean plateau) {
		double[] lw = L.start().zones.lowW;          // share weights per biome
		if (k < 0)
		{
			int top = 0; for (int i = 1; i < lw.length; i++)
				if (lw[i] * ArchipelagoLayout.LOW_BASE[i] > lw[top] * ArchipelagoLayout.LOW_BASE[top]) top = i;
			return ArchipelagoLayout.LOW_IDS[top];
		}
		if (plateau && lw[2] > 0 && Noise.unit(Noise.hash(is.seed + 78 + salt(k), cx, cz)) < .55)
			return "minecraft:plains";
		return ArchipelagoLayout.LOW_IDS[cellIndex(is, cx, cz, k)];
	}

	/**
	 * Layer 0 keeps the seed offsets used by style 0, so the two paths agree for those hashes.
	 */
	private static long salt(int k) { return k == 0 ? 0 : 1000L; }    // layer 1 uses separate hash streams

	/** Biome index of a cell, drawn from the LOW_BASE weights. */
	private int cellIndex(ArchipelagoLayout.Island is, long cx, long cz, int k) {
		// 179 is used as the LOW_BASE total; u stays below it, so the final return applies only if
		// the weights add up to less.
		double u = Noise.unit(Noise.hash(is.seed + 77 + salt(k), cx, cz)) * ArchipelagoLayout.LOW_BASE_SUM;
		double acc = 0;
		for (int i = 0; i < ArchipelagoLayout.LOW_BASE.length; i++) { acc += ArchipelagoLayout.LOW_BASE[i]; if (u < acc) return i; }
		return ArchipelagoLayout.LOW_BASE.length - 1;
	}

	/** Biome for a painted point without its own biome: a share-weighted draw keyed by its position. */
	private String shareBiome(ArchipelagoLayout.Island is, long a, long b) {
		double[] cum = L.start().zones.lowCum;
		double total = cum[cum.length - 1];
		if (total <= 0) return "minecraft:forest";
		double u = Noise.unit(Noise.hash(is.seed + 77, a, b)) * total;
		for (int i = 0; i < cum.length; i++) if (u < cum[i]) return ArchipelagoLayout.LOW_IDS[i];
		return ArchipelagoLayout.LOW_IDS[cum.length - 1];
	}

	/** Cell distance: Euclidean, or for style 2 a rotated blend of the L-infinity and L1 norms. */
	private static double cellDist(int style, double dx, double dz, double ang) {
		if (style != 2) return Math.sqrt(dx * dx + dz * dz);
		double c = Math.cos(ang), sn = Math.sin(ang);
		double ax = Math.abs(dx * c - dz * sn), az = Math.abs(dx * sn + dz * c);
		return Math.max(ax, az) * 0.78 + (ax + az) * 0.44;
	}

	/** Size of an automatic cell, scaled by its biome's share and faded in by its lowN amount;
	 * 0 = the cell does not exist. */
	private double autoCellSize(ArchipelagoLayout.Island is, double patch, long cx, long cz, int k) {
		int idx = cellIndex(is, cx, cz, k);
		double f = Math.sqrt(Math.max(0, L.start().zones.lowW[idx]) / 100.0);
		if (f <= 0) return 0;
		// Layer k = 1 only begins once lowN exceeds 100, so a second layer of cells appears only
		// above full amount.
		double a = Math.max(0, Math.min(1, L.start().zones.lowN[idx] / 100.0 - k));
		double rho = Noise.unit(Noise.hash(is.seed + 89 + salt(k), cx, cz));
		// Fades a cell in as its lowN amount grows: with a = 0.5, cells whose rho is below about
		// 0.42 get ramp > 0, and the factor 6 softens the cut-off.
		double ramp = Math.max(0, Math.min(1, (a * 1.1666666666666667 - rho) * 6));
		if (ramp <= 0) return 0;
		return patch * 0.55 * (0.5 + 1.0 * Noise.unit(Noise.hash(is.seed + 79 + salt(k), cx, cz))) * f * ramp;
	}

	/** Painted points and automatic cells compete by scaled distance. Returns the painted biome, or
	 * null with the winning automatic cell written to `cell` as [cx, cz, k] (k = -1 when none). */
	String pick(ArchipelagoLayout.Island is, int x, int z, long[] cell) {
		int style = Math.max(1, L.s.x("biome_style"));
		double blur = L.s.x("border_blur") / 100.0;
		double patch = Math.max(24, Math.min(500, 90 * L.s.x("biome_patch") / 100.0)) * sizeScale();
		// Warp amplitude per style.
		double amp = style == 3 ? 1.9 : (style == 2 ? 0.6 : 1.0);
		double wx = ((Noise.fbm(is.seed + 71, x, z, 70, 3) - .5) * 2 * 30 * amp
				+ (Noise.fbm(is.seed + 81, x, z, 23, 2) - .5) * 2 * 8) * blur;
		double wz = ((Noise.fbm(is.seed + 72, x, z, 70, 3) - .5) * 2 * 30 * amp
				+ (Noise.fbm(is.seed + 82, x, z, 23, 2) - .5) * 2 * 8) * blur;
		double X = x + wx, Z = z + wz;                       // warped position

		List<BPoint> mine = bptList;
		double best = Double.MAX_VALUE; BPoint bestMine = null;
		long bestCx = 0, bestCz = 0; int bestK = 0;

		// Search rings of 3 cells outward until no farther ring can beat the best distance.
		long gx = (long) Math.floor(X / patch), gz = (long) Math.floor(Z / patch);
		// Upper bound on a cell's size w: patch * 0.55 * 1.5 (largest size factor) * sqrt(3). The
		// ring cut-off below divides by it, so raising any size factor in autoCellSize must raise
		// this too, or far cells get skipped.
		double wMax = patch * 0.55 * 1.5 * Math.sqrt(3.0);
		for (int r = 3; r <= 12; r += 3) {
			for (int k = 0; k < 2; k++) for (long dx = -r; dx <= r; dx++) for (long dz = -r; dz <= r; dz++) {
				// From r = 6 on, only the new outer band is visited; the inner square was already
				// searched by the previous ring.
				if (r > 3 && Math.abs(dx) <= r - 3 && Math.abs(dz) <= r - 3) continue;   // ring r only
				long cx = gx + dx, cz = gz + dz;
				double w = autoCellSize(is, patch, cx, cz, k);
				if (w <= 0) continue;
				double qx = (cx + .15 + .7 * Noise.unit(Noise.hash(is.seed + 75 + salt(k), cx, cz))) * patch;
				double qz = (cz + .15 + .7 * Noise.unit(Noise.hash(is.seed + 76 + salt(k), cx, cz))) * patch;
				// Anchors inside a painted point are dropped.
				boolean taken = false;
				// Anchors within 0.9 of a painted radius are skipped, so automatic cells do not
				// appear inside painted discs.
				for (BPoint m : mine) if (Math.hypot(qx - m.x(), qz - m.z()) < 0.9 * m.r()) { taken = true; break; }
				if (taken) continue;
				// Seeded per-cell rotation for the style 2 metric.
				double ang = Noise.unit(Noise.hash(is.seed + 80 + salt(k), cx, cz)) * Math.PI / 2;
				double d = cellDist(style, X - qx, Z - qz, ang) / w;
				if (d < best) { best = d; bestMine = null; bestCx = cx; bestCz = cz; bestK = k; }
			}
			// A cell in the next ring lies at least about r patches away, so its scaled distance
			// cannot fall below roughly 0.8 * r * patch / wMax. Once the best is under that, stop;
			// after r = 12 the search ends regardless.
			if (best <= 0.8 * r * patch / wMax) break;      // no farther ring can overtake
		}
		// Saved before painted points are tried, so a partial-strength point can hand the column
		// back to this cell.
		double autoBest = best; long autoCx = bestCx, autoCz = bestCz; int autoK = bestK;   // best automatic cell, before paint
		// Painted points compete with the cells; their noise roughens the edge.
		double mineD = 0, edge = 0; boolean edgeDone = false;   // edge noise is sampled lazily
		for (BPoint m : mine) {
			double ang = Noise.unit(Noise.hash(is.seed + 83, (long) m.x(), (long) m.z())) * Math.PI / 2;
			double d = cellDist(style, X - m.x(), Z - m.z(), ang) / m.r();
			// Edge noise is sampled once per column and shared by all points; the divisor is
			// floored at 0.2 so the distance stays finite and positive.
			if (m.noise() > 0) { if (!edgeDone) { edge = (Noise.fbm(is.seed + 84, x, z, 16, 3) - .5) * 2; edgeDone = true; } d /= Math.max(0.2, 1 + m.noise() * 0.9 * edge); }
			if (d < best) { best = d; bestMine = m; mineD = d; }
		}
		// Below full strength the automatic cell can win parts of the point back, more often near its edge.
		if (bestMine != null && bestMine.strength() < 1.0) {
			// The chance the point keeps the column rises toward its centre: with strength 0.5, p
			// = 0.5 * (2 - 0.2) = 0.9 at d = 0.2, but p = 0.5 at the edge (d >= 1).
			double p = Math.min(1.0, bestMine.strength() * (2 - Math.min(mineD, 1.0)));
			double u = Math.max(0, Math.min(1, 0.5 + (Noise.fbm(is.seed + 85, x, z, 14, 2) - .5) * 2.2));
			if (u >= p) { bestMine = null; best = autoBest; bestCx = autoCx; bestCz = autoCz; bestK = autoK; }
		}

		// k is -1 only when neither a cell nor a point was found (best still MAX_VALUE);
		// autoCellBiome then falls back to the largest weighted share.
		if (bestMine == null) { if (cell != null) { cell[0] = bestCx; cell[1] = bestCz; cell[2] = best == Double.MAX_VALUE ? -1 : bestK; } return null; }
		return bestMine.biome() != null ? bestMine.biome() : shareBiome(is, (long) bestMine.x(), (long) bestMine.z());
	}

	/** Counts automatic cells per biome whose anchor lies on the big island at height 65..97. */
	int[] counts() {
		int[] out = new int[ArchipelagoLayout.LOW_IDS.length];
		ArchipelagoLayout.Island is = L.start().big;
		double patch = Math.max(24, Math.min(500, 90 * L.s.x("biome_patch") / 100.0)) * sizeScale();
		long x0 = (long) Math.floor((is.cx - is.bound()) / patch), x1 = (long) Math.floor((is.cx + is.bound()) / patch);
		long z0 = (long) Math.floor((is.cz - is.bound()) / patch), z1 = (long) Math.floor((is.cz + is.bound()) / patch);
		for (int k = 0; k < 2; k++)
		for (long cx = x0; cx <= x1; cx++) for (long cz = z0; cz <= z1; cz++) {
			if (autoCellSize(is, patch, cx, cz, k) <= 0) continue;
			double qx = (cx + .15 + .7 * Noise.unit(Noise.hash(is.seed + 75 + salt(k), cx, cz))) * patch;
			double qz = (cz + .15 + .7 * Noise.unit(Noise.hash(is.seed + 76 + salt(k), cx, cz))) * patch;
			ArchipelagoLayout.Sample s = L.sample((int) Math.round(qx), (int) Math.round(qz));
			// The height window is 65..97 inclusive, and only anchors on this same island are
			// counted.
			if (s.island() == is && s.height() >= 65 && s.height() < 98) out[cellIndex(is, cx, cz, k)]++;
		}
		return out;
	}

	boolean hasPoints() { return !bptList.isEmpty(); }
}
