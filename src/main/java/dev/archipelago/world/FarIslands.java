package dev.archipelago.world;

/**
 * Shape, relief, rivers and lakes of far islands, all derived from the island's own seed.
 */
final class FarIslands {
	// Shape modes: round, elongated, a side bay, a central lagoon, a two-island split, a crescent,
	// a chain, a volcano and an atoll.
	static final int ROUND = 0, ELONGATED = 1, HORSESHOE = 2, DONUT = 3, SPLIT = 4,
			CRESCENT = 5, CHAIN = 6, VOLCANO = 7, ATOLL = 8, SHAPE_COUNT = ROUND + 9;
	/** Sea level. */
	static final int SEA = 63;

	private FarIslands() {}

	/** Deterministic per-island random value for channel k. */
	private static double u(ArchipelagoLayout.Island is, int k) {
		return Noise.unit(Noise.hash(is.seed, k, 301L));
	}

	/** Tributaries of river k, each {join position along the main stem, reach upstream of the join,
	 * sideways slope, side (-1 or 1)}; larger islands get more of them, at most three. */
	private static double[][] tribs(ArchipelagoLayout.Island is, int k) {
		// For example, radius 100 gives one tributary, 180 gives two and 360 or more gives three.
		int nt = Math.min(3, 1 + (int) Math.floor(is.radius / 180.0));
		double r = is.radius;
		double[][] out = new double[nt][];
		for (int q = 0; q < nt; q++) {
			// Each river reserves 12 channels and each tributary 4, so up to three tributaries
			// never share a channel with the next river.
			int b = 300 + k * 12 + q * 4;
			out[q] = new double[]{r * (0.20 + 0.14 * q + 0.12 * u(is, b)),
					r * (0.40 + 0.25 * u(is, b + 1)), 0.35 + 0.35 * u(is, b + 2),
					u(is, b + 3) < 0.5 ? -1 : 1};
		}
		return out;
	}

	/** Rolls the island's shape, axis, mountains, rivers and lakes from its seed; safe to call
	 * repeatedly. */
	static void init(ArchipelagoLayout.Island is, int mainSize, boolean newShapes, int devShape,
			boolean flowingRivers, boolean riverNet) {
		// Cumulative cut-offs: ROUND 25%, ELONGATED 20%, HORSESHOE 20%, DONUT 15%, SPLIT 20%.
		double a = u(is, 0);
		is.farShape = a < 0.25 ? ROUND : a < 0.45 ? ELONGATED : a < 0.65 ? HORSESHOE
				: a < 0.80 ? DONUT : SPLIT;
		// Newer shapes are rolled only when enabled.
		if (newShapes && u(is, 5) < 0.25) {
			// The Math.min keeps the index at 3 even if the draw reaches 1.
			is.farShape = CRESCENT + Math.min(3, (int) (u(is, 6) * 4.0)); // crescent/chain/volcano/atoll
		}
		if (devShape > 0) {
			// devShape is one-based: 0 or less keeps the rolled shape, 1 gives ROUND, and anything
			// above SHAPE_COUNT is clamped to ATOLL.
			is.farShape = Math.min(SHAPE_COUNT, devShape) - 1; // developer override of the shape
		}
		is.farAxis = u(is, 1) * Math.PI * 2.0;
		// Mountain morphology: none, small massif, or full mountains.
		double m = u(is, 2);
		is.farMountains = m < 0.35 ? 0 : m < 0.75 ? 1 : 2;
		// River and lake budgets scale with the island's radius relative to the main island.
		double share = is.radius / (mainSize / 2.0);
		int rc = Math.max(1, (int) Math.round(ArchipelagoLayout.riverCap(mainSize) * share));
		int lc = Math.max(1, (int) Math.round(ArchipelagoLayout.lakeCap(mainSize) * share));
		// floor(u * (rc + 1)) gives 0..rc; with rc = 3 that is 0 to 3 rivers.
		is.farRivers = (int) Math.floor(u(is, 3) * (rc + 1));
		is.farNet = riverNet;
		// Flowing rivers guarantee at least one stream.
		if (flowingRivers) is.farRivers = 1 + (int) Math.floor(u(is, 3) * rc);
		is.farLakes = (int) Math.floor(u(is, 4) * (lc + 1));
		// Volcanoes always have full mountains and carry no river.
		if (is.farShape == VOLCANO) {
			is.farMountains = 2;
			is.farRivers = 0;
		}
		// Rocky and snowy profiles always get full mountains.
		if (is.profile != null && (is.profile.id().equals("rocky")
				|| is.profile.id().equals("snow_peaks"))) is.farMountains = 2;
		// Stretch factor of the elongated shapes.
		is.stretch = is.farShape == ELONGATED ? 1.5 : is.farShape == SPLIT ? 1.4
				: is.farShape == CHAIN ? 1.6 : 1.0;
	}

	/** The seeded terrain character: multipliers for hills, peaks, slope and lift, scaled about 1
	 * by the intensity {@code v}. */
	static void character(ArchipelagoLayout.Island is, double v) {
		double t = u(is, 500), hills, peaks, slope, lift;
		if (t < 0.25) { hills = 0.2; peaks = 0.5; slope = 1.8; lift = 0.55; }
		else if (t < 0.50) { hills = 3.2; peaks = 0.9; slope = 1.0; lift = 1.25; }
		else if (t < 0.75) { hills = 1.8; peaks = 1.6; slope = 0.45; lift = 1.35; }
		else {
			hills = 0.5 + 1.7 * u(is, 501);
			peaks = 0.7 + 0.7 * u(is, 502);
			slope = 0.6 + 0.8 * u(is, 503);
			lift = 0.7 + 0.6 * u(is, 505);
		}
		// The flat character may drop the mountains, the massif character may force them.
		boolean fixed = is.farShape == VOLCANO || is.profile != null
				&& (is.profile.id().equals("rocky") || is.profile.id().equals("snow_peaks"));
		// Only the flat (t < 0.25) and third (0.50..0.75) characters change the mountains, and a
		// larger v makes that more likely.
		if (!fixed && u(is, 504) < v) {
			if (t < 0.25) is.farMountains = 0;
			else if (t < 0.75 && t >= 0.50) is.farMountains = 2;
		}
		// At v = 0 every multiplier is 1; at v = 1 it is the table value; hills 3.2 at v = 0.5
		// gives 2.1.
		is.vHills = 1.0 + v * (hills - 1.0);
		is.vPeaks = 1.0 + v * (peaks - 1.0);
		is.vSlope = 1.0 + v * (slope - 1.0);
		is.vLift = 1.0 + v * (lift - 1.0);
	}

	// -- shapes --

	/** Signed coast depth of the island's shape at an offset from its centre, with the coast noise
	 * {@code wob} added to the distance; negative is sea. */
	static double depth(ArchipelagoLayout.Island is, double wdx, double wdz, double wob) {
		// Positive inside the coast, negative at sea; every shape below keeps that sign rule.
		double d = is.shapeRadius(wdx, wdz) - (Math.hypot(wdx, wdz) + wob);
		double r = is.radius;
		switch (is.farShape) {
			case ELONGATED: {
				double c = Math.cos(is.farAxis), s = Math.sin(is.farAxis);
				// Dividing along the axis stretches the island 1.5 times that way; multiplying
				// across narrows it.
				double ex = (wdx * c + wdz * s) / 1.5, ez = (-wdx * s + wdz * c) * 1.15;
				return is.shapeRadius(ex, ez) - (Math.hypot(ex, ez) + wob);
			}
			case HORSESHOE: {
				double base = is.shapeRadius(wdx, wdz) - (Math.hypot(wdx, wdz) + wob);
				double bx = Math.cos(is.farAxis) * 0.75 * r, bz = Math.sin(is.farAxis) * 0.75 * r;
				// Taking the minimum cuts out a disc of radius 0.42r centred 0.75r along the axis,
				// leaving the bay.
				return Math.min(base, Math.hypot(wdx - bx, wdz - bz) + wob - 0.42 * r);
			}
			case DONUT:
				// The hole has radius 0.32r, while inLagoon counts out to 0.45r.
				return Math.min(d, Math.hypot(wdx, wdz) + wob - 0.32 * r);
			case SPLIT: {
				double f = is.shapeRadius(wdx, wdz) / r;
				double ox = Math.cos(is.farAxis) * 0.6 * r, oz = Math.sin(is.farAxis) * 0.6 * r;
				double d1 = 0.62 * r * f - (Math.hypot(wdx - ox, wdz - oz) + wob);
				double d2 = 0.62 * r * f - (Math.hypot(wdx + ox, wdz + oz) + wob);
				// The maximum joins two lobes of radius about 0.62r centred 0.6r either side of
				// the centre.
				return Math.max(d1, d2);
			}
			case CRESCENT: {
				double base = is.shapeRadius(wdx, wdz) - (Math.hypot(wdx, wdz) + wob);
				double bx = Math.cos(is.farAxis) * 0.55 * r, bz = Math.sin(is.farAxis) * 0.55 * r;
				// A bite of radius 0.90r centred only 0.55r away removes most of the disc and
				// leaves a crescent.
				return Math.min(base, Math.hypot(wdx - bx, wdz - bz) + wob - 0.90 * r);
			}
			case CHAIN: {   // three lumps along the axis
				double c = Math.cos(is.farAxis);
				double s = Math.sin(is.farAxis);
				double u = wdx * c + wdz * s;
				double v = -wdx * s + wdz * c;
				double f = is.shapeRadius(wdx, wdz) / r;
				// The lumps sit at -1.1r, 0 and +1.1r along the axis, so the chain reaches beyond
				// the island's radius.
				double d0 = 0.50 * r * f - (Math.hypot(u + 1.10 * r, v) + wob);
				double d1 = 0.55 * r * f - (Math.hypot(u, v) + wob);
				double d2 = 0.50 * r * f - (Math.hypot(u - 1.10 * r, v) + wob);
				return Math.max(d0, Math.max(d1, d2));
			}
			case VOLCANO:
				return d;
			case ATOLL: {
				double half = 0.2 * r * (0.3 + 1.4 * Noise.fbm(is.seed + 251L,
						is.cx + wdx, is.cz + wdz, 40, 2));
				// A ring band centred at 0.75r whose half-width varies with the noise.
				return Math.min(d, half - Math.abs(Math.hypot(wdx, wdz) - 0.75 * r) - wob);
			}
			default:
				return d;
		}
	}

	/** Whether an offset from the centre lies in the lagoon of a donut or atoll. */
	static boolean inLagoon(ArchipelagoLayout.Island is, double wdx, double wdz) {
		return (is.farShape == DONUT && Math.hypot(wdx, wdz) < 0.45 * is.radius)
				|| (is.farShape == ATOLL && Math.hypot(wdx, wdz) < 0.62 * is.radius);
	}

	// -- mountains + rivers --

	/** 0..1 mountain mass at a point; a volcano's is centred on the island. */
	static double mountainMass(ArchipelagoLayout.Island is, double x, double z) {
		if (is.farShape == VOLCANO) {
			double dd = Math.hypot(x - is.cx, z - is.cz);
			// Full mass within 0.32r of the centre, fading to none at 0.4r.
			return Noise.smooth(Math.max(0, Math.min(1, (0.4 * is.radius - dd) / (0.08 * is.radius))));
		}
		if (is.farMountains <= 0) return 0;
		double thr = is.farMountains == 1 ? 0.60 : 0.48;
		return Noise.smooth(Math.max(0, Math.min(1, (Noise.fbm(is.seed + 201L, x, z, 110.0, 3) - thr) / 0.18)));
	}

	/** A wide-falloff mountain mass, so peaks fade in over a range instead of at a sharp
	 * threshold. */
	static double mountainSoft(ArchipelagoLayout.Island is, double x, double z) {
		if (is.farShape == VOLCANO || is.farMountains <= 0) return mountainMass(is, x, z);
		double thr = is.farMountains == 1 ? 0.60 : 0.48;
		// The same noise as mountainMass, with a lower threshold and a wider ramp, so soft peaks
		// begin before the hard mass does.
		return Noise.smooth(Math.max(0, Math.min(1,
				(Noise.fbm(is.seed + 201L, x, z, 110.0, 3) - thr + 0.07) / 0.4)));
	}

	/** Terrain height of a column without river shaping. */
	static double height(ArchipelagoLayout.Island is, double px, double pz, double d,
			boolean soft, double slope) { return height(is, px, pz, d, soft, slope, false, null); }

	/** Terrain height of a column at coast depth {@code d}. The gentle variant ({@code soft}) stays
	 * low near the coast; with {@code outW}, slot 0 receives the column's water level, or 0. */
	static double height(ArchipelagoLayout.Island is, double px, double pz, double d,
			boolean soft, double slope, boolean river, double[] outW) {
		if (outW != null) outW[0] = 0;
		slope *= is.vSlope;
		// Coast width is clamped to 4..22; radius 100 gives 12.
		double cw = Math.max(4.0, Math.min(22.0, is.radius * 0.12));
		double e = Noise.smooth(Math.min(1.0, d / cw));
		double big = (Noise.fbm(is.seed, px, pz, 130.0, 4) - 0.5) * 2.0;
		double detail = (Noise.fbm(is.seed + 9L, px, pz, 30.0, 3) - 0.5) * 2.0;
		double dome = Math.pow(Math.max(0.0, Math.min(1.0, d / is.radius)), 0.7) * 3.0;
		double peaks = 0.0;
		double m = mountainMass(is, px, pz);
		if (m > 0) {
			double ridge = 1.0 - Math.abs(2.0 * Noise.fbm(is.seed + 202L, px, pz, 70.0, 3) - 1.0);
			peaks = Math.pow(m, 1.2) * (24.0 + 36.0 * ridge) * is.vPeaks;
		}
		double h = 60.0 + e * (10.0 + 11.0 * big * is.vHills + 3.5 * detail * is.vHills + dome + peaks);
		// Extra rolling hills for hilly characters.
		double roll = is.vHills > 1.0
				? (is.vHills - 1.0) * 7.0 * (1.0 - Math.abs(2.0 * Noise.fbm(is.seed + 17L, px, pz, 55.0, 3) - 1.0)) : 0.0;
		if (roll > 0) h += e * roll;
		double base = 0.0, pkN = 0.0;  // soft base level and its peak rise
		if (soft) {
			double rise = ArchipelagoLayout.reliefRise(is.radius, slope);
			double fade = Noise.smooth(Math.max(0.0, Math.min(1.0, d / rise)));
			base = 60.0 + 3.6 * Noise.smooth(Math.min(1.0, d / 3.0))
					+ ArchipelagoLayout.reliefLift(d, rise, is.radius, 5.0, 5.0) * is.vLift
					+ fade * ((6.0 * big + 2.2 * detail) * is.vHills + 0.6 * dome);
			if (roll > 0) base += fade * roll;
			double pk = 0.0;
			if (is.farMountains > 0 || is.farShape == VOLCANO) {
				double ms = mountainSoft(is, px, pz);
				double ridge = 1.0 - Math.abs(2.0 * Noise.fbm(is.seed + 202L, px, pz, 70.0, 3) - 1.0);
				pk = Math.pow(ms, 1.5) * (18.0 + 30.0 * (0.6 + 0.4 * ridge));
				if (is.farShape != VOLCANO) pk *= is.vPeaks;
			}
			h = base + pk;
			pkN = pk;
		}
		if (is.farShape == VOLCANO) {    // volcano: the apron plus the crater cone
			double apron = soft ? base : 60.0 + e * (7.0 + 3.0 * big + 2.0 * detail + dome);
			double top = volcanoTop(is, px, pz);
			// The cone is measured from sea level 63 and only ever raises the apron.
			h = top > 0 ? Math.max(apron, SEA + top) : apron;
		}
		double inl = Noise.smooth(Math.max(0.0, Math.min(1.0, (d - 6.0) / 14.0)));
		// Carve river valleys through the peaks by lowering the peak rise only.
		if (pkN > 0 && river && is.farRivers > 0) {
			double vly = 0;
			for (int k = 0; k < is.farRivers; k++) {
				// These channel numbers and the axis maths must stay identical to the river loop
				// below, or the valleys and the river beds part ways.
				double th = u(is, 40 + k * 2) * Math.PI * 2.0;
				double off = (u(is, 41 + k * 2) - 0.5) * 0.5 * is.radius;
				double ux = Math.cos(th), uz = Math.sin(th);
				double dx = px - is.cx, dz = pz - is.cz;
				double along = dx * ux + dz * uz;
				double across = -dx * uz + dz * ux - off
						+ (Noise.fbm(is.seed + 211L + k, px, pz, 120.0, 2) - 0.5) * 0.7 * is.radius;
				double hw0 = 3.0 + is.radius * 0.012;
				// The river begins 0.05r behind the centre line and reaches full strength 0.10r
				// past it.
				double st = Noise.smooth(Math.max(0.0, Math.min(1.0, (along + 0.05 * is.radius) / (0.15 * is.radius))));
				double hw = hw0;
				if (is.farNet) {
					hw = hw0 * 1.25;
					for (double[] t : tribs(is, k)) {
						hw *= 1.0 + 0.45 * Noise.smooth(Math.max(0.0, Math.min(1.0, (along - t[0]) / (0.10 * is.radius))));
						// The tributary drifts sideways in proportion to its distance upstream of
						// the join.
						double at = Math.abs(across - t[3] * Math.max(0.0, t[0] - along) * t[2]);
						double hwt = 0.65 * hw0 * 1.25;
						vly = Math.max(vly,
								Noise.smooth(Math.max(0.0, Math.min(1.0, (along - (t[0] - t[1])) / (0.12 * is.radius))))
								* (1.0 - Noise.smooth(Math.max(0.0, Math.min(1.0, (at - hwt) / 36.0)))));
					}
				}
				vly = Math.max(vly, st * (1.0 - Noise.smooth(Math.max(0.0, Math.min(1.0, (Math.abs(across) - hw) / 48.0)))));
			}
			h -= pkN * vly;
			pkN *= 1.0 - vly;
		}
		final boolean softRiver = soft && river;
		// Columns within 6 blocks of the coast have inl = 0 and skip lakes, unless soft rivers
		// still need shaping.
		if (inl <= 0.0 && !(softRiver && is.farRivers > 0)) return h;  // no lakes or rivers at the coast
		// bankH 1e9 means that no lake bank affects this column.
		double c = 0.0, cr = 0.0, rcw = 0.0, ra = 0.0, rhw = 0.0, rst = 0.0, bankH = 1e9;
		int w = 0;
		for (int k = 0; k < is.farRivers; k++) {
			double th = u(is, 40 + k * 2) * Math.PI * 2.0;
			double off = (u(is, 41 + k * 2) - 0.5) * 0.5 * is.radius;
			double ux = Math.cos(th), uz = Math.sin(th);
			double dx = px - is.cx, dz = pz - is.cz;
			double along = dx * ux + dz * uz;
			double across = -dx * uz + dz * ux - off
					+ (Noise.fbm(is.seed + 211L + k, px, pz, 120.0, 2) - 0.5) * 0.7 * is.radius;
			double hw0 = 3.0 + is.radius * 0.012;       // channel half-width
			double hw = hw0;                              // widens below each tributary join
			double start = Noise.smooth(Math.max(0.0, Math.min(1.0, (along + 0.05 * is.radius) / (0.15 * is.radius))));
			double[][] tr = softRiver && is.farNet ? tribs(is, k) : new double[0][];
			if (tr.length > 0) {
				hw = hw0 * 1.25;
				for (double[] t : tr) hw *= 1.0 + 0.45 * Noise.smooth(
						Math.max(0.0, Math.min(1.0, (along - t[0]) / (0.10 * is.radius))));
			}
			// Keep the strongest channel (main stem or tributary) for this column.
			if (softRiver) {
				double a = Math.abs(across);
				double cwt = start * (1.0 - Noise.smooth(Math.max(0.0, Math.min(1.0, (a - hw) / 6.0))));
				// ra, rhw and rst always describe the single strongest channel found so far.
				if (cwt > rcw) { rcw = cwt; ra = a; rhw = hw; rst = start; }
				for (double[] t : tr) {
					double at = Math.abs(across - t[3] * Math.max(0.0, t[0] - along) * t[2]);
					double hwt = 0.65 * hw0 * 1.25;
					double stt = Noise.smooth(Math.max(0.0, Math.min(1.0, (along - (t[0] - t[1])) / (0.12 * is.radius))));
					double cwt2 = stt * (1.0 - Noise.smooth(Math.max(0.0, Math.min(1.0, (at - hwt) / 6.0))));
					if (cwt2 > rcw) { rcw = cwt2; ra = at; rhw = hwt; rst = stt; }
				}
			} else {
				// Without soft rivers the weight falls linearly from 1 on the centre line to 0 at
				// the half-width.
				c = Math.max(c, Math.max(0.0, Math.min(1.0, (1.0 - Math.abs(across) / hw) * 1.0)) * start);
			}
		}
		for (int j = 0; j < is.farLakes; j++) {
			double ang = u(is, 10 + j * 3) * Math.PI * 2.0;
			double rad = (0.15 + 0.50 * u(is, 11 + j * 3)) * is.radius;
			double lr = Math.max(10.0, is.radius * (0.09 + 0.11 * u(is, 12 + j * 3)));
			// No lake close to a volcano's crater.
			if (is.farShape == VOLCANO && rad - lr < 0.5 * is.radius) continue;
			double lx = is.cx + Math.cos(ang) * rad, lz = is.cz + Math.sin(ang) * rad;
			double dd = Math.hypot(px - lx, pz - lz)
					+ (Noise.fbm(is.seed + 231L + j, px, pz, 30.0, 2) - 0.5) * lr * 0.7;
			c = Math.max(c, Math.max(0.0, Math.min(1.0, (lr - dd) / (lr * (soft ? 0.7 : 0.35)))));
			if (soft) {
				// Lower the land around the lake towards its shore.
				double bank = Math.max(12.0, Math.min(45.0, lr));
				if (dd < lr + bank) {
					double uu = Math.max(0.0, Math.min(1.0, (dd - lr) / bank));
					// This blends from 64 at the shore to the untouched height h at the bank's
					// outer edge.
					bankH = Math.min(bankH, 64.0 + (h - 63.0 - 1.0) * (0.55 * uu + 0.45 * uu * uu * (3.0 - 2.0 * uu)));
				}
			}
		}
		// The river fades where the lake bank lowers the land, so a river does not cut through a
		// lake shore.
		if (bankH < h) rcw *= 1.0 - Math.max(0.0, Math.min(1.0, (h - bankH) * inl));
		if (softRiver && rcw > 0) {
			double rise = ArchipelagoLayout.reliefRise(is.radius, slope);
			double flat = 60.0 + 3.6 * Noise.smooth(Math.min(1.0, d / 3.0))
					+ ArchipelagoLayout.reliefLift(d, rise, is.radius, 5.0, 5.0) * is.vLift;
			// The water level is never below sea level.
			double W = Math.max(SEA, flat - 1.5 - 3.0 * (1.0 - inl));
			if (W > 64.5) {  // high enough for a river above sea level
				double nm = 1.0 - Math.max(0.0, Math.min(1.0, pkN / 8.0));  // no flattening in the mountain core
				h += (flat - h) * Noise.smooth(rcw) * nm * inl;
				double bed = W - 2.0;  // river bed two blocks below the water
				// The bed lies W-2 out to 0.6 of the half-width, rises to W+0.5 at the edge, then
				// blends into the banks over 6 blocks.
				double p = ra <= rhw ? bed + (W + 0.5 - bed)
						* Noise.smooth(Math.max(0.0, Math.min(1.0, (ra - 0.6 * rhw) / (0.4 * rhw))))
						: W + 0.5 + (h - W - 0.5) * Noise.smooth(Math.max(0.0, Math.min(1.0, (ra - rhw) / 6.0)));
				h += (Math.min(h, p) - h) * Noise.smooth(rst) * nm;
				// Water is placed only in the channel core, once the river has fully started and
				// where little peak rise is left.
				if (ra < 0.9 * rhw && rst > 0.9 && pkN < 4.0) w = (int) Math.round(W);
			} else {         // too low: a channel carved down towards the sea
				// The 2.5 factor gives full weight across the inner 60% of the half-width.
				cr = Math.max(0.0, Math.min(1.0, (1.0 - ra / rhw) * 2.5)) * rst;
			}
		}
		if (bankH < h) h += (bankH - h) * inl;
		if (c <= 0.0 && cr <= 0.0) { if (outW != null) outW[0] = w; return h; }
		// Columns touched by a lake report 0; only strong sea channels report sea level 63.
		if (outW != null) outW[0] = c <= 0.0 && cr > 0.5 ? SEA : 0.0;
		double t = Math.max(Noise.smooth(c) * inl, Noise.smooth(cr));
		// 60.5 lies below sea level, so the flattened channel or lake floor stays under water.
		h += (60.5 - h) * t;
		return h;
	}

	/** Height of the volcano cone above sea level at a point, or 0 outside it: outer slope, rim,
	 * crater floor and a central pit. */
	static double volcanoTop(ArchipelagoLayout.Island is, double px, double pz) {
		// The cone reaches to 0.42r, the rim to 0.14r, the crater floor to 0.085r and the pit to
		// 0.06r.
		double r = is.radius, rf = 0.42 * r, rr = 0.14 * r, rc = 0.085 * r, rl = 0.06 * r;
		// For r = 200: rimH = 81 and floorRel = 50.22.
		double rimH = 45.0 + 0.18 * r, floorRel = 0.62 * rimH;
		double dd = Math.hypot(px - is.cx, pz - is.cz) + (Noise.fbm(is.seed + 262L, px, pz, 60.0, 2) - 0.5) * 0.1 * r;
		if (dd >= rf) return 0.0;
		double rim = rimH * (0.88 + 0.26 * Noise.fbm(is.seed + 261L, px, pz, 45.0, 3));
		if (dd >= rr) {
			double t = (dd - rr) / (rf - rr);
			return rim * Math.pow(1.0 - t, 1.5)
					+ (Noise.fbm(is.seed + 263L, px, pz, 18.0, 2) - 0.5) * 14.0 * Math.min(1.0, t * 3.0) * (1.0 - t);
		}
		if (dd >= rc) {
			double u = Noise.smooth((dd - rc) / (rr - rc));
			return floorRel + 1.5 + (rim - floorRel - 1.5) * u;
		}
		return dd < rl ? floorRel - 4.0 : floorRel + 1.5;
	}

	/** Surface y of the crater's lava pool, or -1. */
	static int lavaTop(ArchipelagoLayout.Island is, double px, double pz) {
		if (is.farShape != VOLCANO) return -1;
		double r = is.radius, rimH = 45.0 + 0.18 * r, floorRel = 0.62 * rimH;
		double dd = Math.hypot(px - is.cx, pz - is.cz) + (Noise.fbm(is.seed + 262L, px, pz, 60.0, 2) - 0.5) * 0.1 * r;
		// The distance, including its noise term, must match volcanoTop so the lava sits exactly
		// in the pit; for r = 200 the surface is floor(63 + 50.22) = 113, four blocks above the
		// pit floor.
		return dd < 0.06 * r ? (int) Math.floor(SEA + floorRel) : -1;
	}

	/** A mountain biome for a high column inside the mountain mass, or null. */
	static String mountainBiome(ArchipelagoLayout.Island is, double px, double pz, int surfY) {
		if (is.farShape == VOLCANO && surfY >= 77 && mountainMass(is, px, pz) >= 0.3) return "minecraft:stony_peaks";
		if (is.farMountains <= 0 || surfY < 103 || mountainMass(is, px, pz) < 0.3) return null;
		// Cold and rocky profiles get the highest peaks; others the stony ones.
		boolean cold = is.profile != null && is.profile.cold();
		if (is.profile != null && is.profile.id().equals("rocky") && surfY >= 103 + 18) return "minecraft:jagged_peaks";
		if (cold && surfY >= 103 + 18) return "minecraft:frozen_peaks";
		return cold ? "minecraft:snowy_slopes" : "minecraft:stony_peaks";
	}
}
