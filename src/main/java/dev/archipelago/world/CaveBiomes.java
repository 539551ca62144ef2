package dev.archipelago.world;

/**
 * Biomi di grotta: vanilla (lush, dripstone, deep dark) e dei mod, scelti con
 * noise 3D in base a posizione, profondità e bioma di superficie.
 */
public final class CaveBiomes {

	// Noise separate per ogni tipo di grotta.
	private final Perlin3 drip;
	private final Perlin3 lush;
	private final Perlin3 deep;
	// Biomi di grotta dei mod.
	private final Perlin3 mod;
	/** Spostamento delle soglie dalla quantità richiesta (100% = neutro). */
	private final double shift;
	private final java.util.List<String> modCaves;
	private final long seed;

	public CaveBiomes(long seed, int amountPercent) {
		this(seed, amountPercent, java.util.List.of());
	}

	public CaveBiomes(long seed, int amountPercent, java.util.List<String> modCaves) {
		this.modCaves = modCaves;
		this.seed = seed;
		// Un canale diverso per ogni noise.
		this.mod = new Perlin3(seed, 224);
		this.lush = new Perlin3(seed, 221);
		this.drip = new Perlin3(seed, 222);
		this.deep = new Perlin3(seed, 223);
		// Example: amount 150 gives +0.1, lowering every threshold by 0.1 so caves are more
		// common. Amount 50 gives -0.1, and 0 gives -0.2.
		this.shift = (amountPercent - 100) * 0.002;
	}

	private static boolean dry(String b) { return BiomeRules.caveDry(b); }

	private static boolean cold(String b) { return BiomeRules.caveCold(b); }

	/** Bioma di grotta a queste coordinate, o {@code null} per il vanilla.
	 * Serve una profondità di almeno 8 blocchi sotto la superficie. */
	public String pick(int x, int y, int z, int depth, String surface) {
		// Checks run in priority order: mod caves, then deep dark (only below y -24), then lush
		// (not under dry or cold surfaces), then dripstone. The first match wins.
		if (depth < 8) return null;
		// Prima i biomi dei mod, dove la loro noise supera la soglia.
		if (!this.modCaves.isEmpty()
			&& this.mod.noise(x / 100.0, y / 55.0, z / 100.0) > 0.28 - this.shift) {
			String m = modCave(x, y, z, depth, surface);
			if (m != null) return m;
		}
		if (y < -24 && this.deep.noise(x / 150.0, y / 70.0, z / 150.0) > 0.27 - this.shift) {
			return "minecraft:deep_dark";
		}
		if (!dry(surface) && !cold(surface) && this.lush.noise(x / 110.0, y / 60.0, z / 110.0) > 0.27 - this.shift) {
			return "minecraft:lush_caves";
		}
		// Sotto i biomi secchi le stalattiti sono più frequenti.
		final double thr = dry(surface) ? 0.10 - this.shift : 0.25 - this.shift;
		if (this.drip.noise(x / 120.0, y / 70.0, z / 120.0) > thr) {
			return "minecraft:dripstone_caves";
		}
		return null;
	}

	/**
	 * Una grotta dei mod adatta a quota e superficie. La scelta resta la stessa
	 * su celle di 48 blocchi in orizzontale e fasce di 32 in verticale.
	 */
	private String modCave(int x, int y, int z, int depth, String surface) {
		java.util.List<String> ok = new java.util.ArrayList<>();
		for (String id : this.modCaves) {
			// p is the path after the namespace. An id without ':' gives indexOf -1, so the whole
			// string is used.
			String p = id.substring(id.indexOf(':') + 1);
			// Quota: "mantle" solo sotto -45, "deep_caves" solo sotto -30; le
			// altre, tranne quelle profonde o di roccia, non sotto -30.
			if (p.contains("mantle") ? y > -45
				: p.contains("deep_caves") ? y > -30
				: (y < -30 && !p.contains("deep") && !p.contains("thermal")
					&& !p.contains("andesite") && !p.contains("granite")
					&& !p.contains("diorite") && !p.contains("tuff"))) continue;
			// Superficie: grotte calde solo sotto biomi secchi, gelide sotto freddi,
			// di giungla sotto giungle.
			if (p.contains("thermal") && !dry(surface)) continue;
			if (p.contains("frostfire") && !cold(surface)) continue;
			if (p.contains("jungle") && !surface.contains("jungle")) continue;
			// Funghi: né sotto biomi secchi né sotto biomi freddi.
			if (p.contains("fungal") && (dry(surface) || cold(surface))) continue;
			ok.add(id);
		}
		if (ok.isEmpty()) return null;
		// Cells use floorDiv, so negatives round down. Example: x = 100 lies in cell 2, and y =
		// -40 lies in band -2.
		long h = Noise.hash(this.seed ^ 0x5ca7e5L,
			Math.floorDiv(x, 48),
			Math.floorDiv(z, 48) * 31L + Math.floorDiv(y, 32));
		// The shift drops low hash bits. floorMod keeps the index in 0..size-1.
		return ok.get(Math.floorMod(h >>> 20, ok.size()));
	}
}
