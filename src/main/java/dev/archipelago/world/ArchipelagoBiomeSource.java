package dev.archipelago.world;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.slf4j.Logger;

/**
 * Bioma di ogni colonna da {@link ArchipelagoLayout}. Il layout viene agganciato direttamente
 * con {@code bind()}; in mancanza si usa quello condiviso.
 */
public class ArchipelagoBiomeSource extends BiomeSource {

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * The codec carries only the biome registry getter. The layout is never serialized; it comes
	 * from bind() or from the shared layout at runtime.
	 */
	public static final MapCodec<ArchipelagoBiomeSource> CODEC =
		RecordCodecBuilder.mapCodec(instance -> instance.group(
			RegistryOps.retrieveGetter(Registries.BIOME)
		).apply(instance, instance.stable(ArchipelagoBiomeSource::new)));

	/** Biomi fissi che servono per forza (terra calda/fredda, costa, fiume, grotte). */
	private static final String[] FIXED = {
		"minecraft:ocean", "minecraft:beach", "minecraft:snowy_beach",
		"minecraft:forest", "minecraft:birch_forest", "minecraft:plains", "minecraft:windswept_forest",
		"minecraft:grove", "minecraft:snowy_slopes", "minecraft:frozen_peaks",
		"minecraft:river", "minecraft:lush_caves", "minecraft:dripstone_caves", "minecraft:deep_dark"
	};

	private final HolderGetter<Biome> biomes;
	private final Map<String, Holder<Biome>> holders = new ConcurrentHashMap<>();
	/**
	 * Keys are packed quart-cell coordinates. Entries are valid only for cacheOwner and are
	 * cleared when the layout instance changes.
	 */
	private final Map<Long, Holder<Biome>> cache = new ConcurrentHashMap<>();
	/** Copia locale del layout, agganciata da {@code bind()}. */
	private volatile ArchipelagoLayout layout;
	/** Layout per cui è valida la cache dei biomi. */
	private volatile ArchipelagoLayout cacheOwner;
	/** Layout per cui sono costruiti i campioni delle grotte (seed + quantità). */
	private volatile ArchipelagoLayout cavesOwner;
	/** Grotte oceaniche attive: biomi di grotta anche sotto colonne basse, se abbastanza in profondità. */
	private volatile boolean oceanCavesOn;
	private volatile CaveBiomes caveBiomes;
	/** cave_biomes attivo nel layout (0 = solo vanilla). */
	private volatile boolean caveBiomesOn;
	/** Campioni di colonna, per non ricalcolare il layout a ogni quota. */
	private final Map<Long, ArchipelagoLayout.Sample> columns = new ConcurrentHashMap<>();
	/** Diagnostica: percorso di recupero usato, annotato una sola volta. */
	private volatile boolean loggedShared;
	private volatile boolean loggedMissing;
	/** Lista dei biomi possibili, costruita su richiesta e congelata per layout. */
	private volatile ArchipelagoLayout possibleFor;
	private volatile Set<Holder<Biome>> possibleNow;

	public ArchipelagoBiomeSource(HolderGetter<Biome> biomes) {
		this.biomes = biomes;
	}

	/** Aggancio diretto del layout: niente indirezioni. */
	void bind(ArchipelagoLayout layout) {
		this.layout = layout;
		LOGGER.info("[Archipelago] biome source bound directly to the layout (seed {})",
			layout.settings().seed());
	}

	/**
	 * Returns the bound layout, else the shared one, else null. Each fallback path is logged at
	 * most once per instance.
	 */
	private ArchipelagoLayout current() {
		ArchipelagoLayout l = this.layout;
		if (l != null) return l;
		// Percorso di recupero se il layout non è stato agganciato direttamente:
		// si usa quello condiviso.
		l = ArchipelagoLayouts.latest();
		if (l != null) {
			if (!this.loggedShared) {
				this.loggedShared = true;
				LOGGER.info("[Archipelago] biome source was not bound directly (wrapped by another mod?); using the shared layout (seed {})",
					l.settings().seed());
			}
		} else if (!this.loggedMissing) {
			this.loggedMissing = true;
			LOGGER.warn("[Archipelago] biome source has no layout yet; returning ocean until it is available");
		}
		return l;
	}

	private Holder<Biome> holder(String id) {
		// computeIfAbsent memoizes the resolved holder, so a missing mod biome logs its warning
		// once per id, and later lookups get the forest directly.
		return this.holders.computeIfAbsent(id, k -> {
			ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.parse(k));
			// I biomi vanilla devono sempre esserci: getOrThrow.
			// Per gli altri (dei mod) si fa prima il controllo non-throwing.
			if (k.startsWith("minecraft:")) return this.biomes.getOrThrow(key);
			return this.biomes.get(key).<Holder<Biome>>map(h -> h).orElseGet(() -> {
				// Bioma di un mod non caricato: si degrada su una foresta standard.
				LOGGER.warn("[Archipelago] biome {} is not loaded (mod removed?); using minecraft:forest instead", k);
				return this.biomes.getOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.parse("minecraft:forest")));
			});
		});
	}

	/** Tutti i biomi generabili, in ordine stabile. */
	private static Set<String> allIds() {
		// LinkedHashSet keeps insertion order, so the possible-biome list has a stable order and
		// duplicate ids collapse.
		Set<String> ids = new LinkedHashSet<>(Set.of(FIXED));
		for (Profiles.Profile p : Profiles.everything()) {
			ids.add(p.primary());
			ids.addAll(p.secondary());
			ids.add(p.ocean());
		}
		ids.addAll(List.of("minecraft:stony_peaks", "minecraft:jagged_peaks", "minecraft:stony_shore", "minecraft:the_void"));
		ids.add("minecraft:ocean");
		ids.addAll(List.of(
			"minecraft:ocean", "minecraft:cold_ocean", "minecraft:frozen_ocean",
			"minecraft:lukewarm_ocean", "minecraft:warm_ocean",
			"minecraft:deep_ocean", "minecraft:deep_cold_ocean", "minecraft:deep_frozen_ocean",
			"minecraft:deep_lukewarm_ocean"));
		return ids;
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		ArchipelagoLayout l = current();
		if (l == null) {
			LOGGER.warn("[Archipelago] the list of possible biomes was asked for before the layout exists; biomes of other mods are not in it");
		}
		return collect(l);
	}

	/** Biomi fissi e dei profili, più quelli dei mod attivi nel layout (se c'è). */
	private Stream<Holder<Biome>> collect(ArchipelagoLayout l) {
		Set<String> ids = new LinkedHashSet<>(allIds());
		if (l != null) {
			List<String> mods = ModBiomes.enabledIds(l.settings().extra());
			ids.addAll(mods);
			if (!mods.isEmpty()) {
				LOGGER.info("[Archipelago] biomes of other mods in use: {}", mods);
			}
		}
		// distinct() is needed because several missing mod ids can all resolve to the same forest
		// holder.
		return ids.stream().map(this::holder).distinct();
	}

	/** Elenco costruito una volta per layout; senza layout agganciato si usa quello della superclasse. */
	@Override
	public Set<Holder<Biome>> possibleBiomes() {
		// Reads the bound field, not current(). On the shared-layout path the superclass list is
		// used, and it is built through collectPossibleBiomes().
		ArchipelagoLayout l = this.layout;
		if (l == null) return super.possibleBiomes();
		// Cache congelata legata al layout: stesso mondo, stesso elenco.
		Set<Holder<Biome>> now = this.possibleNow;
		if (now != null && this.possibleFor == l) return now;
		// Re-checks under the lock because possibleNow and possibleFor are written separately. The
		// fast path above only trusts the set when both match this layout.
		synchronized (this) {
			if (this.possibleNow == null || this.possibleFor != l) {
				this.possibleNow = Collections.unmodifiableSet(
					new LinkedHashSet<>(collect(l).toList()));
				this.possibleFor = l;
			}
			return this.possibleNow;
		}
	}

	@Override
	public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
		ArchipelagoLayout l = current();
		if (l == null) return holder("minecraft:ocean");
		// Identity comparison: any new layout instance invalidates the cell cache, even one with
		// equal settings.
		if (this.cacheOwner != l) { this.cache.clear(); this.cacheOwner = l; }
		// Cave pickers and the column cache depend on seed and settings, so they are rebuilt
		// together for each layout.
		if (this.cavesOwner != l) {
			this.caveBiomes = new CaveBiomes(l.settings().seed(),
				l.settings().x("cave_biomes"),
				ModBiomes.of(l.settings().extra(),
					l.settings().x("modbiome_share")).caveIds());
			this.caveBiomesOn = l.settings().x("cave_biomes") > 0;
			this.oceanCavesOn = l.settings().x("ocean_caves") > 0;
			this.columns.clear();
			this.cavesOwner = l;
		}
		// Chiave di cache per cella di bioma: x, z e y in 21 bit ciascuno.
		long key = ((long) (x & 0x1FFFFF) << 42) | ((long) (z & 0x1FFFFF) << 21)
			| ((long) (y + 1024) & 0x1FFFFF);
		// x and z wrap to 21 bits and y is offset by 1024. Example: quart x = -1 packs as 0x1FFFFF
		// in the top field, and y = -16 is stored as 1008.
		Holder<Biome> cached = this.cache.get(key);
		if (cached != null) return cached;
		// Colonna campionata al centro della cella di 4 blocchi.
		long colKey = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
		// Coordinates here are quarts (4 blocks). x goes in the high 32 bits and z in the low 32
		// without sign extension, so each (x, z) pair gets its own key. Example: quart x = 3 is
		// sampled at block 14.
		ArchipelagoLayout.Sample col = this.columns.get(colKey);
		if (col == null) {
			col = l.sample(x * 4 + 2, z * 4 + 2);
			// The whole map is dropped at the cap instead of evicting entries, which bounds memory
			// at the cost of re-sampling.
			if (this.columns.size() > 200000) this.columns.clear();
			this.columns.put(colKey, col);
		}
		String id = col.biome();
		// by is the block y at the center of the cell.
		int by = y * 4 + 2;
		int floor = col.floor();
		// Integer.MIN_VALUE means the column has no floor. Cells within 4 blocks below the floor
		// keep the column biome.
		if (floor != Integer.MIN_VALUE && by < floor - 4) {
			// Sotto il fondale: bioma della terra sottostante, se c'è, altrimenti void.
			Holder<Biome> hv = holder(col.below() != Integer.MIN_VALUE
				&& col.belowBiome() != null ? col.belowBiome() : "minecraft:the_void");
			this.cache.put(key, hv);
			return hv;
		}
		// Cave biomes apply under columns at least 62 high. With ocean caves on, they also apply
		// at least 18 blocks below a lower column top. Example: height 40 and by 18 gives depth
		// 22, which qualifies.
		if (this.caveBiomesOn
			&& (col.height() >= 62 || this.oceanCavesOn && col.height() - by >= 18)) {
			// Bioma di grotta sotto terre alte o, con le grotte oceaniche,
			// abbastanza in profondità sotto una colonna bassa.
			String under = this.caveBiomes.pick(x * 4 + 2, by, z * 4 + 2,
				col.height() - by, id);
			// A null result keeps the surface biome of the column.
			if (under != null) id = under;
		}
		Holder<Biome> h = holder(id);
		// The size check runs before the put, so the new entry survives a clear.
		if (this.cache.size() > 400000) this.cache.clear();
		this.cache.put(key, h);
		return h;
	}

}
