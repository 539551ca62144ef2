/*
 * Holds the archipelago's world-generation settings and decodes them from a map in which every
 * field is optional. A missing integer falls back either to a mod config value or to a DEF_
 * constant, and a missing extra or paint falls back to an empty immutable collection. Extension
 * keys in extra are read through x, which falls back to ArchipelagoLayout.DEFAULTS. toSettings
 * resolves the shape and climate for one seed and turns the record into
 * ArchipelagoLayout.Settings, with climate tables overriding the biome weights and village types.
 */
package dev.archipelago.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.archipelago.ArchipelagoConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Welt-Einstellungen des Archipels. Fehlende Felder im Codec fallen auf die
 * ArchipelagoConfig bzw. die DEF_-Konstanten zurueck.
 */
public record WorldCfg(
		int mainSize, int spacing, int smallMin, int smallMax,
		int startIslands, int farIslands, int villages,
		int shape, int rivers, int riverWidth,
		int mountains, int plains, int birch, int dark,
		Map<String, Integer> extra,
		List<String> paint
) {

	/* Defaults der optionalen Felder ohne Config-Eintrag */
	public static final int DEF_SHAPE = 0, DEF_RIVERS = 3, DEF_RIVER_WIDTH = 9;
	public static final int DEF_MOUNTAINS = 100, DEF_PLAINS = 100;
	public static final int DEF_BIRCH = 100, DEF_DARK = 0;

	/**
	 * If reading the config value throws IllegalStateException, as when it is read before the
	 * config is loaded, the spec's default is returned instead so decoding still succeeds.
	 */
	private static int cfg(net.neoforged.neoforge.common.ModConfigSpec.IntValue v) {
		try { return v.get(); } catch (IllegalStateException early) { return v.getDefault(); }
	}

	private static final Codec<Map<String, Integer>> EXTRA =
			Codec.unboundedMap(Codec.STRING, Codec.INT);
	private static final Codec<List<String>> PAINT =
			Codec.STRING.listOf();

	/**
	 * Every integer field is optional, so a partial map still decodes and only the absent keys
	 * take their defaults.
	 */
	private static MapCodec<Optional<Integer>> opt(String key) {
		return Codec.INT.optionalFieldOf(key);
	}

	/**
	 * Encoding always writes every integer field and extra, but omits paint when the list is
	 * empty. On decoding, orElseGet reads a config value only when its key is missing, and the
	 * copyOf calls store immutable collections.
	 */
	public static final MapCodec<WorldCfg> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			opt("main_size").forGetter(c -> Optional.of(c.mainSize)),
			opt("archipelago_spacing").forGetter(c -> Optional.of(c.spacing)),
			opt("small_island_min").forGetter(c -> Optional.of(c.smallMin)),
			opt("small_island_max").forGetter(c -> Optional.of(c.smallMax)),
			opt("start_small_islands").forGetter(c -> Optional.of(c.startIslands)),
			opt("far_small_islands").forGetter(c -> Optional.of(c.farIslands)),
			opt("villages").forGetter(c -> Optional.of(c.villages)),
			opt("shape").forGetter(c -> Optional.of(c.shape)),
			opt("rivers").forGetter(c -> Optional.of(c.rivers)),
			opt("river_width").forGetter(c -> Optional.of(c.riverWidth)),
			opt("mountains").forGetter(c -> Optional.of(c.mountains)),
			opt("plains").forGetter(c -> Optional.of(c.plains)),
			opt("birch").forGetter(c -> Optional.of(c.birch)),
			opt("dark_forest").forGetter(c -> Optional.of(c.dark)),
			EXTRA.optionalFieldOf("extra").forGetter(c -> Optional.of(c.extra)),
			PAINT.optionalFieldOf("paint").forGetter(c ->
					c.paint.isEmpty() ? Optional.empty() : Optional.of(c.paint))
		).apply(i, (ms, sp, smin, smax, st, fr, vil, sh, ri, rw,
					mo, pl, bi, da, ex, pa) -> new WorldCfg(
				ms.orElseGet(() -> cfg(ArchipelagoConfig.MAIN_ISLAND_SIZE)),
				sp.orElseGet(() -> cfg(ArchipelagoConfig.ARCHIPELAGO_SPACING)),
				smin.orElseGet(() -> cfg(ArchipelagoConfig.SMALL_ISLAND_MIN)),
				smax.orElseGet(() -> cfg(ArchipelagoConfig.SMALL_ISLAND_MAX)),
				st.orElseGet(() -> cfg(ArchipelagoConfig.START_SMALL_ISLANDS)),
				fr.orElseGet(() -> cfg(ArchipelagoConfig.FAR_SMALL_ISLANDS)),
				vil.orElseGet(() -> cfg(ArchipelagoConfig.VILLAGES)),
				sh.orElse(DEF_SHAPE), ri.orElse(DEF_RIVERS), rw.orElse(DEF_RIVER_WIDTH),
				mo.orElse(DEF_MOUNTAINS), pl.orElse(DEF_PLAINS),
				bi.orElse(DEF_BIRCH), da.orElse(DEF_DARK),
				Map.copyOf(ex.orElse(Map.of())), List.copyOf(pa.orElse(List.of())))));

	/** Erweiterungs-Feld (key/value) mit Fallback auf ArchipelagoLayout.DEFAULTS. */
	public int x(String key) {
		// A key set in extra wins even when its value is zero; otherwise the layout default is
		// used.
		Integer v = extra.get(key);
		return v != null ? v : ArchipelagoLayout.DEFAULTS.get(key);
	}

	/**
	 * Unlike withExtra, the given list is stored without being copied.
	 */
	public WorldCfg withPaint(List<String> lines) {
		return new WorldCfg(mainSize, spacing, smallMin, smallMax, startIslands, farIslands,
				villages, shape, rivers, riverWidth, mountains, plains, birch, dark, extra, lines);
	}

	/**
	 * The map is copied, so later changes to ext do not reach the returned record.
	 */
	public WorldCfg withExtra(Map<String, Integer> ext) {
		return new WorldCfg(mainSize, spacing, smallMin, smallMax, startIslands, farIslands,
				villages, shape, rivers, riverWidth, mountains, plains, birch, dark,
				Map.copyOf(ext), paint);
	}

	/** Werte des "climate"-Felds: 0=Custom, 1=Auto, sonst 2+i = Klima i fest. */
	public static final int CLIMATE_CUSTOM = 0, CLIMATE_AUTO = 1, CLIMATE_FIRST = 2;
	/**
	 * Index i here is the same climate as row i of the three tables below and as climate field
	 * value i + 2.
	 */
	public static final String[] CLIMATES =
			{"temperate", "hot", "cold", "tropical", "swamp", "blossom", "steppe"};
	/** Wuerfel-Gewichte der Klimas fuer autoClimate. */
	private static final int[] CLIMATE_CHANCE =
			{40, 14, 14, 14, 3, 6, 6};
	/**
	 * Columns follow toSettings: 0 is w_forest, 1 is birch, 2 is plains, 3 is dark, and 4 to 11
	 * are w_flower through w_badlands. For example, the hot row sets plains to 30, w_savanna to
	 * 350, w_desert to 450 and w_badlands to 250.
	 */
	private static final int[][] CLIMATE_WEIGHTS = {
			{100, 100, 100, 40, 100, 0,   0,   0,   0,   0,   0,   0},   // temperate
			{0,   0,   30,  0,  0,   0,   0,   0,   350, 0,   450, 250}, // hot
			{25,  0,   200, 0,  0,   300, 0,   0,   0,   0,   0,   0},   // cold
			{0,   0,   0,   0,  0,   0,   0,   0,   0,   600, 0,   0},   // tropical
			{15,  0,   0,   250,0,   0,   0,   400, 0,   0,   0,   0},   // swamp
			{0,   100, 80,  0,  300, 0,   400, 0,   0,   0,   0,   0},   // blossom
			{20,  0,   300, 0,  0,   0,   0,   0,   250, 0,   0,   0}}; // steppe
	/* [v1_type, v2_type] pro Klima */
	private static final int[][] CLIMATE_VILLAGES = {
			{0, 0}, {2, 3}, {5, 4}, {3, 3}, {0, 0}, {0, 0}, {0, 3}};

	/** Klima aus dem Seed wuerfeln, gewichtet nach CLIMATE_CHANCE. */
	public static int autoClimate(long seed) {
		// The chances add up to 97.
		int total = 0;
		for (int c : CLIMATE_CHANCE) total += c;
		// floorMod keeps the roll in 0..96 even when the hash is negative.
		int roll = Math.floorMod(
				Noise.hash(seed ^ 0x5c11a7eL, 3, 5), total);
		for (int i = 0; i < CLIMATE_CHANCE.length; i++) {
			// A roll of 50 passes temperate (50 - 40 = 10), then 10 is below 14, so the result is
			// 1 (hot).
			if (roll < CLIMATE_CHANCE[i]) return i;
			roll -= CLIMATE_CHANCE[i];
		}
		return 0;
	}

	/** Insel-Form (0-4) aus dem Seed wuerfeln. */
	public static int autoShape(long seed) {
		// floorMod by 5 keeps the result in 0..4 for any hash.
		return Math.floorMod(Noise.hash(seed ^ 0x5a9e5L, 7, 11), 5);
	}

	/** Aufgeloestes Klima-Feld (-1 Custom, sonst Klima-Index); Auto wird
	 *  hier aus dem Seed aufgeloest. */
	public int climateIndex(long seed) {
		int e = x("climate");
		if (e == CLIMATE_CUSTOM) return -1;
		// Fixed values are clamped into the table range: 20 gives 6 (steppe), and any value below
		// 2 other than 1 gives 0.
		return e == CLIMATE_AUTO ? autoClimate(seed)
				: Math.max(0, Math.min(CLIMATES.length - 1, e - CLIMATE_FIRST));
	}

	public static int[] climateWeights(int climateIdx) {
		// Returns a copy, so callers cannot change the shared table.
		return CLIMATE_WEIGHTS[climateIdx].clone();
	}

	/** Form aufgeloest: ist "shape_auto" gesetzt, gewinnt der Auto-Wurf,
	 *  sonst das feste shape. */
	public int effectiveShape(long seed) {
		return x("shape_auto") > 0 ? autoShape(seed) : shape;
	}

	/** Resolvt diese Felder fuer einen Seed zu ArchipelagoLayout.Settings. */
	public ArchipelagoLayout.Settings toSettings(long seed) {
		int eShape = effectiveShape(seed);
		/* Klima: (0)=Custom (manuelle Gewichte, unveraendert), (1)=Auto
		 * (pro Seed gewuerfelt), (2+i)=Klima i fest. */
		int clim = climateIndex(seed);
		// These start from the record's own weights and are replaced only when a climate applies.
		int pl = plains, bi = birch, dr = dark;
		java.util.Map<String, Integer> ext = extra;
		if (clim >= 0) {
			int[] cw = CLIMATE_WEIGHTS[clim];
			// The copy keeps all the user's extra keys and only overwrites the climate-driven
			// weights.
			java.util.HashMap<String, Integer> m = new java.util.HashMap<>(extra);
			m.put("w_forest", cw[0]); bi = cw[1]; pl = cw[2]; dr = cw[3];
			String[] ck = {"w_flower", "w_taiga", "w_cherry", "w_swamp",
					"w_savanna", "w_jungle", "w_desert", "w_badlands"};
			for (int i = 0; i < ck.length; i++) m.put(ck[i], cw[4 + i]);
			// Stores the climate index plus one.
			m.put("climate_eff", clim + 1);
			// Village types are filled in only where x returns 0, so a nonzero value from extra or
			// the defaults wins over the climate.
			if (x("v1_type") == 0) m.put("v1_type", CLIMATE_VILLAGES[clim][0]);
			if (x("v2_type") == 0) m.put("v2_type", CLIMATE_VILLAGES[clim][1]);
			ext = java.util.Map.copyOf(m);
		}
		// smallMax is raised to at least smallMin, so min 40 with max 30 is passed on as 40.
		return new ArchipelagoLayout.Settings(
				seed, mainSize, spacing, smallMin, Math.max(smallMin, smallMax),
				startIslands, farIslands, villages,
				eShape, rivers, riverWidth,
				mountains, pl, bi, dr, ext, paint);
	}
}
