/*
 * Builds island terrain column by column from a layout that createState derives from the world
 * settings and seed. It then reshapes the world's structure sets: villages and strongholds go to
 * fixed layout sites, and other sets are filtered, rescaled, moved, spaced or added according to
 * keys in the settings' extra map. createState must run first; until it publishes layout and
 * caves, the terrain hooks fall back to a flat seabed twenty blocks below sea level and the
 * surface, carver and decoration hooks do no extra work. fillFromNoise lays stone, water, lava and
 * overhang ledges, buildSurface mends the vanilla surface, applyCarvers cuts the generator's own
 * caves and ravines and repairs seabeds, and applyBiomeDecoration clears vegetation on small
 * islands and places chests. getBaseHeight, getBaseColumn and findNearestMapStructure answer from
 * the same layout samples, so they agree with the built terrain apart from overhangs and caves.
 */
package dev.archipelago.world;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Chunk generator that builds the archipelago terrain from an
 * {@link ArchipelagoLayout}, and places villages and strongholds at the
 * layout's fixed sites.
 */
public class ArchipelagoChunkGenerator extends NoiseBasedChunkGenerator {

    /* Groups structure ids by registry id into the kinds this generator places
     * itself: "village", "fortress", or null for everything else. */
    public static String kindOf(String id) {
        // Exact matches for the five vanilla village variants; any other vanilla id that merely
        // contains "village" falls through and yields null.
        if (id.equals("minecraft:village_plains")  || id.equals("minecraft:village_desert")
         || id.equals("minecraft:village_savanna") || id.equals("minecraft:village_snowy")
         || id.equals("minecraft:village_taiga"))                               return "village";
        if (id.equals("minecraft:stronghold"))                                  return "fortress";
        // In this namespace any id containing "village" counts, unless isAirOrSky matches; an id
        // containing both "village" and "sky" returns null here, and createState later drops it as
        // a sky structure.
        if (id.startsWith("integrated_villages:") && id.contains("village")
                && !isAirOrSky(id))                                            return "village";
        // Substring match inside the namespace, so every id there that contains "stronghold"
        // shares the single fortress placement.
        if (id.startsWith("integrated_stronghold:") && id.contains("stronghold"))
                                                                               return "fortress";
        // Null sends the structure through the normal path: it stays in its own set and is open to
        // density, move and keep-out tuning.
        return null;
    }

    /* Landmark structures for far islands, with their relative weights. */
    private static final String[][] LANDMARKS = {
        {"desert_pyramid", "12"}, {"jungle_pyramid", "12"},
        {"mansion", "12"},       {"pillager_outpost", "5"},
        {"igloo", "5"},          {"swamp_hut", "8"},
        {"trail_ruins", "3"},
        {"ruined_portal", "1"}, {"ruined_portal_desert", "1"},
        {"ruined_portal_jungle", "1"}, {"ruined_portal_swamp", "1"},
        {"ruined_portal_mountain", "1"},
    };

    /** Fixed-site placement for one kind; the salt keeps each set distinct. */
    private static net.minecraft.world.level.levelgen.structure.placement.StructurePlacement
            fixed(String kind, int salt) {
        // Arguments follow vanilla StructurePlacement's order: a zero locate offset, the default
        // frequency reduction at frequency 1.0 (no thinning), the salt and no exclusion zone. The
        // kind string is the same value findNearestMapStructure passes to FixedPlacement.sites.
        return new FixedPlacement(net.minecraft.core.Vec3i.ZERO,
            net.minecraft.world.level.levelgen.structure
                .placement.StructurePlacement.FrequencyReductionMethod.DEFAULT,
            1.0F, salt, java.util.Optional.empty(), kind);
    }

    private static boolean isAirOrSky(String id) {
        // Only the integrated_villages namespace is checked, so an id from any other namespace
        // containing "sky" never matches.
        return id.startsWith("integrated_villages:")
            && (id.contains("airship") || id.contains("sky") || id.contains("floating"));
    }

    /* Registry id of a holder, or "" when it has no key. */
    private static String idOf(net.minecraft.core.Holder<?> h) {
        // Holders made with Holder.direct carry no key, so every set this class builds itself
        // yields "" and is skipped by the per-set tuning keyed on set ids.
        return h.unwrapKey().map(k -> k.location().toString()).orElse("");
    }

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /**
     * Volatile because chunk generation runs on worker threads; createState may replace cfg with a
     * merged copy, and the CODEC getter then saves the replacement.
     */
    private volatile WorldCfg cfg;
    /**
     * Null until createState runs; each reader copies it into a local once, so a single call works
     * on one layout throughout.
     */
    private volatile ArchipelagoLayout layout;
    /**
     * Rebuilt by overhangAmp whenever the layout seed differs from ovSeed; overhangNoise relies on
     * overhangAmp having run for the current seed first.
     */
    private volatile Perlin3 ovA, ovB;   /* overhang noise, seeded with the layout */

    /**
     * WorldCfg.CODEC is grouped without fieldOf, so it must itself be a MapCodec and its fields
     * sit beside biome_source and settings in the same serialized object.
     */
    public static final MapCodec<ArchipelagoChunkGenerator> CODEC =
        RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource),
            NoiseGeneratorSettings.CODEC
                .fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings),
            WorldCfg.CODEC.forGetter(g -> g.cfg)
        ).apply(i, i.stable(ArchipelagoChunkGenerator::new)));

    /**
     * Only stores the settings; layout, caves and ravineKeepOut stay unset until createState, so a
     * freshly decoded generator builds the fallback terrain.
     */
    public ArchipelagoChunkGenerator(BiomeSource biomes,
                                     Holder<NoiseGeneratorSettings> gen,
                                     WorldCfg cfg) {
        super(biomes, gen);
        this.cfg = cfg;
    }

    public ArchipelagoLayout layout() { return layout; }

    /** The world's settings. */
    public WorldCfg cfg() { return cfg; }

    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    /* Vanilla structure sets that are dropped; villages and strongholds come
     * from the generator's own placements instead. */
    private static final java.util.Set<String> REPLACED =
        java.util.Set.of("minecraft:villages", "minecraft:strongholds");

    /**
     * Rebuilds all per-seed state and returns a structure state for an explicit list of sets.
     * Passes run in order: collect handles and surviving sets, split out village and fortress
     * entries, attach fixed placements or fall back to the generator's own sets, tune each set by
     * id, then append landmark, add: and hand-placed sets. Sets appended after the tuning loop
     * never receive density, move or keep-out wrappers.
     */
    @Override
    public ChunkGeneratorStructureState
            createState(HolderLookup<StructureSet> lookup,
                        net.minecraft.world.level.levelgen.RandomState random, long seed) {
        /* apply pending overrides to the world settings */
        java.util.Map<String, Integer> merged = Overrides.merge(cfg.extra());
        // Compared by identity: when merge returns the very same map, nothing changed and cfg is
        // kept; a new map replaces cfg so later reads and serialization see the merged values.
        if (merged != cfg.extra()) cfg = cfg.withExtra(merged);

        // Everything below reads from the local l, so the whole method works on this one layout
        // even while the field is being published.
        ArchipelagoLayout l = new ArchipelagoLayout(cfg.toSettings(seed));
        // Publishing the layout switches the terrain, surface, carver and decoration hooks from
        // their null fallbacks to the real island terrain.
        layout = l;
        // Cached ravines are keyed only by island seed and were made from the previous layout and
        // keep-out list, so they are discarded before new ones can be made.
        ravineCache.clear();
        // The caves and ravines percentages pass through as numbers, while ocean_caves is reduced
        // to on or off by testing for a positive value.
        caves = new Caves(seed, l.settings().x("caves"),
            l.settings().x("ravines"), l.settings().x("ocean_caves") > 0);
        /* what the ravines must stay away from: villages and the spawn point (x, z, radius) */
        java.util.List<Double> keep = new java.util.ArrayList<>();
        // Each village contributes a triple (x, z, 110); makeRavines walks the flattened array in
        // steps of three, so the triple order must match.
        for (double[] v : l.villageSites()) { keep.add(v[0]); keep.add(v[1]); keep.add(110.0); }
        int[] sp = l.spawnPoint();
        // The spawn point adds one more triple with a smaller radius of 90 blocks.
        keep.add((double) sp[0]); keep.add((double) sp[1]); keep.add(90.0);
        // Assigned in a single write to the volatile field, so makeRavines sees either the old
        // array or the complete new one.
        ravineKeepOut = keep.stream().mapToDouble(Double::doubleValue).toArray();
        ArchipelagoLayouts.register(seed, l);
        LOGGER.info("[Archipelago] generator active: seed {}, main island {} blocks, biome source class {}",
            seed, cfg.mainSize(), getBiomeSource().getClass().getName());
        // Only an ArchipelagoBiomeSource is bound to the layout; any other biome source keeps
        // working unchanged.
        if (getBiomeSource() instanceof ArchipelagoBiomeSource abs) abs.bind(l);

        /* the structure sets that survive, in the source's order */
        List<Holder<StructureSet>> all = new ArrayList<>();
        /* every bound structure the loaded sets reference, by id: used by the
         * landmark and add passes */
        java.util.Map<String, net.minecraft.core.Holder<Structure>> structureHandles = new java.util.HashMap<>();
        /* the generator's own village/stronghold sets, used when no other
         * source supplies villages or strongholds */
        net.minecraft.core.Holder<StructureSet> ownVillage = null, ownFortress = null;
        // A snapshot of every registered set, reused later by the hand-placement pass to find sets
        // by id, including sets the main loop drops.
        java.util.List<net.minecraft.core.Holder<StructureSet>> sourceSets =
            lookup.listElements().<net.minecraft.core.Holder<StructureSet>>map(e -> e).toList();
        for (var h : sourceSets) {
            String id = idOf(h);
            for (var e : h.value().structures()) {
                // Handles are gathered before any set is skipped, so structures from replaced or
                // otherwise dropped sets can still be used by the landmark and add: passes;
                // putIfAbsent keeps the first set's handle when ids repeat.
                if (e.structure().isBound()) structureHandles.putIfAbsent(idOf(e.structure()), e.structure());
            }
            // Vanilla village and stronghold sets are dropped whole; their entries never reach the
            // village and fortress collections below.
            if (REPLACED.contains(id)) continue;
            /* a set that references an unloaded structure is skipped and named in the log */
            boolean bound = true;
            // A single unbound entry rejects the whole set, because the set cannot be split
            // without one of its structures.
            for (var e : h.value().structures()) if (!e.structure().isBound()) bound = false;
            if (!bound) {
                LOGGER.warn("[Archipelago] skipping structure set {}: it references a structure that is not loaded", id);
                continue;
            }
            // The generator's own sets are held back rather than kept; they return only as
            // fallbacks when no other source supplies that kind.
            if (id.equals("archipelago_world:villages"))   { ownVillage = h;  continue; }
            if (id.equals("archipelago_world:fortress")) { ownFortress = h; continue; }
            all.add(h);
        }
        /* cut the air and sky entries out and collect the village and fortress
         * entries: each kind gets one shared placement */
        List<Holder<StructureSet>> result = new ArrayList<>();
        // Village entries are pooled from all surviving sets, so villages from different sources
        // end up sharing one fixed placement.
        List<StructureSet.StructureSelectionEntry> villageEntries = new ArrayList<>();
        List<StructureSet.StructureSelectionEntry> fortEntries = new ArrayList<>();
        for (Holder<StructureSet> h : all) {
            List<StructureSet.StructureSelectionEntry> rest = new ArrayList<>();
            for (StructureSet.StructureSelectionEntry e : h.value().structures()) {
                String sid = idOf(e.structure());
                String kind = kindOf(sid);
                // The entry is taken out of its set whatever placement that set had; the fixed
                // placement replaces it.
                if ("village".equals(kind))                           { villageEntries.add(e); continue; }
                if ("fortress".equals(kind))                        { fortEntries.add(e);    continue; }
                if (isAirOrSky(sid)) { LOGGER.info("[Archipelago] dropped sky structure {}", sid); continue; }
                // Sea and underground structures are only dropped when the layout is a sky world;
                // otherwise they stay in their sets.
                if (l.skyWorld() && underOrSea(sid)) {
                    /* structures that dig down or need the sea have nothing to
                     * stand on in a sky world */
                    LOGGER.info("[Archipelago] sky world: dropped {} (it would hang in the void)", sid);
                    continue;
                }
                rest.add(e);
            }
            // An untouched set keeps its original holder and therefore its registry key for
            // tuning. A set that lost some entries, say one village out of three, becomes a direct
            // holder with the other two entries and the old placement, and a set that lost all of
            // them disappears.
            if (rest.size() == h.value().structures().size()) { result.add(h); continue; }
            if (!rest.isEmpty())
                result.add(Holder.direct(new StructureSet(rest, h.value().placement())));
        }
        // A kind counts as swapped as soon as one entry of it was found in any surviving set.
        boolean villageSwapped = !villageEntries.isEmpty(), fortressSwapped = !fortEntries.isEmpty();
        if (villageSwapped) {
            // The salt keeps this set's random choices distinct from the other fixed sets built
            // here.
            result.add(Holder.direct(new StructureSet(
                villageEntries, fixed("village", 14_357_617))));
            LOGGER.info("[Archipelago] villages: {}", villageEntries.stream()
                .map(e -> idOf(e.structure())).toList());
        }
        if (fortressSwapped) {
            result.add(Holder.direct(new StructureSet(
                fortEntries, fixed("fortress", 0))));
            LOGGER.info("[Archipelago] stronghold: {}", fortEntries.stream()
                .map(e -> idOf(e.structure())).toList());
        }
        /* fall back to the generator's own sets when no source supplies villages or strongholds */
        if (!villageSwapped && ownVillage != null) { result.add(ownVillage); LOGGER.info("[Archipelago] villages: vanilla structure"); }
        // Each fallback is independent: villages can come from other sources while the stronghold
        // comes from the generator's own set, or the other way round.
        if (!fortressSwapped && ownFortress != null) { result.add(ownFortress); LOGGER.info("[Archipelago] stronghold: vanilla structure"); }

        /* per-set tuning: density (st:<id>), hand-moved places and keep-out */
        List<Holder<StructureSet>> tuned = new ArrayList<>();
        // Runs over every set in result, including direct holders; for those sid is "" and only
        // the keep-out step can change them.
        for (Holder<StructureSet> h : result) {
            String sid = idOf(h);
            // The density percentage is read from the key "st:" followed by the set id, for
            // example "st:minecraft:igloos" mapped to 50.
            Integer percent = sid.isEmpty() ? null : cfg.extra().get("st:" + sid);
            StructureSet cur = h.value();
            // A missing value or exactly 100 leaves the set as it is; zero or any negative value
            // removes the set from the world.
            if (percent != null && percent != 100) {
                if (percent <= 0) { LOGGER.info("[Archipelago] structure set {} switched off", sid); continue; }
                // The hash of the set id seeds the scaling. When scale hands back the same object,
                // the log line notes the set cannot be made more frequent and the set goes on
                // unchanged.
                StructureSet scaled = StructureTuning.scale(cur, percent, sid.hashCode());
                LOGGER.info("[Archipelago] structure set {} density {}%{}", sid, percent,
                    scaled == cur ? " (cannot be made more frequent)" : "");
                cur = scaled;
            }
            /* hand-moved places for this set */
            Map<Long, Long> moves = new HashMap<>();
            // Every extra key is checked; moveSet yields the set id a key belongs to, and moveFrom
            // yields its source chunk or null when the key has no chunk, in which case it is
            // skipped.
            if (!sid.isEmpty()) for (Map.Entry<String, Integer> entry : cfg.extra().entrySet()) {
                if (!sid.equals(StructureTuning.moveSet(entry.getKey()))) continue;
                int[] from = StructureTuning.moveFrom(entry.getKey());
                if (from == null) continue;
                // The value packs the target chunk's x and z, unpacked by StructureTuning; source
                // and target are stored as ChunkPos longs, and a second key with the same source
                // chunk replaces the first.
                int v = entry.getValue();
                moves.put(net.minecraft.world.level.ChunkPos.asLong(from[0], from[1]),
                    net.minecraft.world.level.ChunkPos.asLong(
                        StructureTuning.unpackX(v), StructureTuning.unpackZ(v)));
            }
            if (!moves.isEmpty()) {
                // The move wraps whatever placement the set has by now, including a density-scaled
                // one, so moves apply after scaling.
                cur = new StructureSet(cur.structures(),
                    new MovedPlacement(cur.placement(), moves));
                LOGGER.info("[Archipelago] structure set {}: {} place(s) moved by hand",
                    sid, moves.size());
            }
            /* keep-out distance between structures, except for sets that
             * hold villages or strongholds */
            int keepOut = cfg.extra().getOrDefault(KeepOutPlacement.KEY, KeepOutPlacement.DEFAULT_RADIUS);
            // A radius of zero or less switches keep-out off for all sets.
            if (keepOut > 0) {
                boolean special = false;
                // One village or stronghold entry exempts the whole set, for example the
                // generator's own village fallback set.
                for (var e : cur.structures()) if (kindOf(idOf(e.structure())) != null) special = true;
                if (!special) cur = new StructureSet(cur.structures(),
                    new KeepOutPlacement(cur.placement(), keepOut));
            }
            // The original holder is kept when nothing changed so its key survives; any changed
            // set becomes a direct holder.
            tuned.add(cur == h.value() ? h : Holder.direct(cur));
        }
        /* Landmarks on far islands: volcano islands always get a village,
         * other islands a village or one of the landmark structures. */
        if (cfg.x("landmarks") > 0) {
            List<StructureSet.StructureSelectionEntry> volcano = new ArrayList<>();
            List<StructureSet.StructureSelectionEntry> any = new ArrayList<>();
            List<net.minecraft.core.Holder<Structure>> villagesHere = new ArrayList<>();
            // Villages come from the generator's own set even when other sources replaced it, and
            // the swapped entries are added as well, so both kinds of village can appear on far
            // islands.
            if (ownVillage != null)
                for (var se : ownVillage.value().structures()) villagesHere.add(se.structure());
            for (var se : villageEntries) villagesHere.add(se.structure());
            for (var v : villagesHere) {
                // Every village gets weight 10 in both lists, so on volcano islands the villages
                // share the choice evenly and on other islands they compete with the landmark
                // weights.
                volcano.add(new StructureSet.StructureSelectionEntry(v, 10));
                any.add(new StructureSet.StructureSelectionEntry(v, 10));
            }
            // Each landmark id is looked up under the minecraft namespace; a landmark not present
            // in any loaded set is skipped quietly. With all present, a mansion weighs 12 against
            // a village's 10, while each ruined portal variant weighs 1.
            for (String[] w : LANDMARKS) {
                var handle = structureHandles.get("minecraft:" + w[0]);
                if (handle != null) any.add(new StructureSet.StructureSelectionEntry(
                    handle, Integer.parseInt(w[1])));
            }
            // Both landmark sets are added only when at least one village exists; with no
            // villages, far islands get no landmarks either.
            if (!volcano.isEmpty()) {
                // Distinct salts keep the volcano set and the general landmark set from making the
                // same random choices.
                tuned.add(Holder.direct(new StructureSet(volcano, fixed("landmark_volcano", 19521))));
                tuned.add(Holder.direct(new StructureSet(any, fixed("landmark", 19522))));
                LOGGER.info("[Archipelago] landmarks on far islands: {}% of the islands, {} structures; volcano islands always get a village",
                    cfg.x("landmarks"), any.size());
            }
        }
        /* structures requested with add:<id>, each on its own placement */
        for (Map.Entry<String, Integer> entry : cfg.extra().entrySet()) {
            // Only add: keys with a value of at least 4 count; the value is passed to
            // StructureTuning.addPlacement and logged as the approximate spacing in chunks.
            if (!entry.getKey().startsWith("add:") || entry.getValue() < 4) continue;
            String structureId = entry.getKey().substring("add:".length());
            // The handle may come from any set seen at the start, including replaced or skipped
            // ones, as long as the structure was bound.
            var handle = structureHandles.get(structureId);
            if (handle == null) {
                LOGGER.warn("[Archipelago] cannot add structure {}: it is not part of any structure set", structureId);
                continue;
            }
            // A single entry of weight 1, so the set always places exactly this structure.
            tuned.add(Holder.direct(new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(handle, 1)),
                StructureTuning.addPlacement(structureId, entry.getValue()))));
            LOGGER.info("[Archipelago] added structure {} every ~{} chunks", structureId, entry.getValue());
        }
        /* structures placed by hand at given chunks, grouped by set */
        java.util.Map<String, java.util.Set<Long>> placed = new java.util.LinkedHashMap<>();
        // placeSet returns the set id for a hand-placement key and null for any other key; each
        // value packs one chunk.
        for (var entry : cfg.extra().entrySet()) {
            String setId = StructureTuning.placeSet(entry.getKey());
            if (setId == null) continue;
            int v = entry.getValue();
            // Chunks are collected into a set per set id, so the same chunk given twice is placed
            // once; the linked map keeps the order in which set ids first appear.
            placed.computeIfAbsent(setId, k -> new java.util.HashSet<>())
                .add(net.minecraft.world.level.ChunkPos.asLong(
                    StructureTuning.unpackX(v), StructureTuning.unpackZ(v)));
        }
        for (var entry : placed.entrySet()) {
            Holder<StructureSet> source = null;
            // The source is searched among all registered sets, so a hand placement can name a set
            // that the main pass dropped.
            for (var h : sourceSets) if (idOf(h).equals(entry.getKey())) { source = h; break; }
            boolean ok = source != null;
            // Any unbound entry or any village or stronghold entry rejects the whole set; those
            // kinds only go to their fixed sites.
            if (ok) for (var e : source.value().structures())
                if (!e.structure().isBound() || kindOf(idOf(e.structure())) != null) ok = false;
            if (!ok) {
                LOGGER.warn("[Archipelago] cannot place structure {} by hand: unknown, not loaded or a village/stronghold",
                    entry.getKey());
                continue;
            }
            // The set keeps all its entries and gets a salt from its id's hash; the mask clears
            // the sign bit, so a negative hash still gives a non-negative salt.
            tuned.add(Holder.direct(new StructureSet(source.value().structures(),
                new PlacedPlacement(entry.getValue(), (entry.getKey().hashCode() ^ 0x1b873593) & 0x7fffffff))));
            LOGGER.info("[Archipelago] structure {} placed by hand at {} place(s)", entry.getKey(), entry.getValue().size());
        }
        // createForFlat takes the explicit list of sets instead of reading them from the registry,
        // so only the sets built above exist in this world.
        return ChunkGeneratorStructureState
            .createForFlat(random, seed, this.getBiomeSource(), tuned.stream());
    }

    /* Structures that dig down or sit in the sea. */
    private static boolean underOrSea(String sid) {
        // Plain substring tests, so any id containing these words, in any namespace, counts.
        return sid.contains("mineshaft") || sid.contains("ancient_city") || sid.contains("trial_chambers")
            || sid.contains("buried_treasure") || sid.contains("shipwreck")
            || sid.contains("ocean_ruin") || sid.contains("monument");
    }

    private int columnHeight(int x, int z) {
        /* layout is null until createState has run */
        ArchipelagoLayout l = layout;
        // Without a layout every column reports a surface twenty blocks below sea level, matching
        // the fallback terrain in fillFromNoise.
        return l == null ? this.getSeaLevel() - 20 : l.sample(x, z).height();
    }

    private int columnWater(int x, int z) {
        ArchipelagoLayout l = layout;
        // Never below the global sea level, so a column with a lower or zero layout water value
        // still reports water up to sea level.
        return l == null ? this.getSeaLevel() : Math.max(this.getSeaLevel(), l.sample(x, z).water());
    }

    /**
     * Fills the chunk column by column on the calling thread and returns an already completed
     * future, so callers never wait on a separate task.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender, RandomState random,
            StructureManager structures, ChunkAccess chunk) {

        NoiseGeneratorSettings gen = this.generatorSettings().value();
        BlockState stone = gen.defaultBlock();
        BlockState water = gen.defaultFluid();
        // Build limits come from the chunk, so every y written below stays inside the chunk's own
        // range.
        int minY = chunk.getMinBuildHeight();
        int sea = this.getSeaLevel();
        ChunkPos cp = chunk.getPos();
        // The world-generation heightmaps are taken unprimed; each column updates them below with
        // the topmost stone and, where present, water or lava.
        Heightmap floorMap =
            chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surfMap =
            chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /* overhang strength per column, computed once per chunk */
        float[] amp = overhangAmp(layout, cp);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // World coordinates are needed because the layout is sampled in block space, not
                // chunk-local space.
                int wx = cp.getMinBlockX() + lx;
                int wz = cp.getMinBlockZ() + lz;
                ArchipelagoLayout l = layout;
                ArchipelagoLayout.Sample col =
                    l == null ? null : l.sample(wx, wz);
                // In a sky world there is no global sea, which changes how the water level is
                // chosen further down.
                boolean sky = l != null && l.skyWorld();

                /* clamp the surface into the build height */
                int h = Math.min(chunk.getMaxBuildHeight() - 1,
                                 Math.max(minY + 1, col == null ? sea - 20 : col.height()));
                // MIN_VALUE means the column rests on the build bottom; a raised floor is clamped
                // so it never starts below the chunk.
                int floor = col != null && col.floor() != Integer.MIN_VALUE
                    ? Math.max(minY, col.floor()) : minY;
                int bl;
                // For a column with a raised floor and ground beneath it, bl is capped at two
                // below the floor. With below 40, floor 60 and sea 63, stone runs to 40 and water
                // from 41 to 59; with sea 50 the water stops at 50 and 51 to 59 stay air.
                if (col != null && col.below() != Integer.MIN_VALUE) {
                    /* ground below a raised floor: stone up to below(), then
                     * water up to sea level, leaving a gap under the floor */
                    bl = Math.max(minY, Math.min(col.below(), floor - 2));
                    for (int y = minY; y <= bl; y++)
                        chunk.setBlockState(pos.set(lx, y, lz), stone, false);
                    for (int y = bl + 1; y <= Math.min(sea, floor - 1); y++)
                        chunk.setBlockState(pos.set(lx, y, lz), water, false);
                }
                // A floor above the surface means the column is empty; the ground beneath may
                // already have been written, but no stone, water or lava goes above.
                if (floor > h) continue;

                /* crater lava on far big islands with volcanoes; no overhangs there */
                int lava = col != null && col.island() != null
                    && col.island().kind == ArchipelagoLayout.Kind.FAR_BIG && l.hasVolcanoes()
                    ? l.lavaTop(col.island(), wx, wz) : -1;
                // Columns with crater lava, or chunks without overhangs, get strength zero and so
                // the plain fill.
                double a = amp == null || lava >= 0 ? 0 : amp[lx * 16 + lz];
                /* topmost stone actually placed, for the heightmaps */
                int solidTop = h;
                // Strength below 0.5 gives a plain column from floor to h; stronger columns get a
                // band whose blocks are decided by noise.
                if (a < 0.5) {
                    for (int y = floor; y <= h; y++)
                        chunk.setBlockState(pos.set(lx, y, lz), stone, false);
                } else {
                    /* solid up to the overhang band, then noise decides inside it */
                    int lo = Math.max(floor, (int) Math.floor(h - a * 2.2 - 2));
                    // With h 100 and strength 2 the band runs from floor(100 - 4.4 - 2) = 93 to
                    // ceil(104) = 104, clamped to the build height.
                    int hi = Math.min(chunk.getMaxBuildHeight() - 1,
                                      (int) Math.ceil(h + a * 2.0));
                    // Everything below the band is solid, so overhang noise can only reshape the
                    // top few blocks.
                    for (int y = floor; y < lo; y++)
                        chunk.setBlockState(pos.set(lx, y, lz), stone, false);
                    // Assumes nothing in the band is placed until the loop proves otherwise.
                    solidTop = lo - 1;
                    // The vertical term favours stone below h and air above it. At y 93 it is 4.9,
                    // so the noise must fall below -2.45 to leave a hole there; at y 104 it is
                    // -2.8, so the noise must exceed 1.4 to add a ledge.
                    for (int y = lo; y <= hi; y++) {
                        /* the vertical term keeps the surface near h, the noise shapes ledges */
                        double roll = (h - y) * 0.7 + a * overhangNoise(wx, y, wz);
                        if (roll > 0) {
                            chunk.setBlockState(pos.set(lx, y, lz), stone, false);
                            solidTop = y;
                        }
                    }
                    // If the band placed nothing and lo was at the floor, solidTop would fall
                    // below the floor; it is raised back to it.
                    if (solidTop < floor) solidTop = floor;
                }
                // Both heightmaps record the topmost stone actually placed, which can lie above or
                // below h where overhangs reshaped the column.
                floorMap.update(lx, solidTop, lz, stone);
                surfMap.update(lx, solidTop, lz, stone);

                /* water up to the column's water level; a sky world has no global sea */
                int wl = col == null ? sea : sky ? col.water() : Math.max(sea, col.water());
                // Water starts at h + 1 whatever the overhang band did; in a sky world the
                // column's own water value alone decides, so a value at or below h adds none.
                for (int y = h + 1; y <= wl; y++)
                    chunk.setBlockState(pos.set(lx, y, lz), water, false);
                /* the surface heightmap sees the water top */
                if (wl > h) surfMap.update(lx, wl, lz, water);

                /* Waterfalls: mark raised water at a drop for post-processing
                 * so that it starts to flow. */
                if (wl > h && wl > sea && l != null && l.waterfalls()
                        && fallsAt(l, wx, wz, wl, sky))
                    chunk.markPosForPostprocessing(pos.set(lx, wl, lz));

                // Lava fills from just above the surface to the crater's lava top and overrides
                // the surface heightmap entry for this column.
                if (lava > h) {
                    BlockState lavaState = Blocks.LAVA.defaultBlockState();
                    for (int y = h + 1; y <= lava; y++)
                        chunk.setBlockState(pos.set(lx, y, lz), lavaState, false);
                    surfMap.update(lx, lava, lz, lavaState);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /* seed the overhang noise was built for */
    private volatile long ovSeed = Long.MIN_VALUE;
    private volatile Caves caves;

    /* Two octaves, stretched in X/Z and compressed in Y so ledges run along
     * the face. */
    private double overhangNoise(int x, int y, int z) {
        // Only valid once overhangAmp has created ovA and ovB; fillFromNoise only reaches it when
        // overhangAmp returned a non-null array, which guarantees that.
        return ovA.noise(x / 24.0, y / 11.0, z / 24.0)
             + 0.5 * ovB.noise(x / 10.0, y / 6.0, z / 10.0);
    }

    /* Overhang strength per column of the chunk: steep, high, dry land gets
     * overhangs, anything near water none. Null when the chunk gets none. */
    private float[] overhangAmp(ArchipelagoLayout l, ChunkPos cp) {
        if (l == null) return null;
        // The overhangs percentage scales every strength; zero or less turns overhangs off for the
        // whole chunk.
        int pct = l.settings().x("overhangs");
        if (pct <= 0) return null;
        long sd = l.settings().seed();
        // Both noise generators are rebuilt together when the seed changes, and ovSeed is set last
        // so a new seed is recorded only after both exist.
        if (ovSeed != sd || ovA == null) {
            ovA = new Perlin3(sd, 241); ovB = new Perlin3(sd, 242); ovSeed = sd;
        }
        /* the chunk plus a 3-block border on each side */
        int B = 3;
        // A 22x22 window: the three-block border covers the two-block wet check and the two-block
        // slope difference around every chunk column.
        final int N = 16 + B + B;          // 22
        int[] hh = new int[N * N];
        /* columns that are empty, watery, low, river or beach */
        boolean[] wet = new boolean[N * N];
        int sea = this.getSeaLevel();
        for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) {
            var s = l.sample(cp.getMinBlockX() + i - B, cp.getMinBlockZ() + j - B);
            // An empty column gets height MIN_VALUE and is always counted as wet.
            boolean empty = s.floor() != Integer.MIN_VALUE && s.floor() > s.height();
            hh[i * N + j] = empty ? Integer.MIN_VALUE : s.height();
            // Wet covers empty columns, any column with water, land under three blocks above sea
            // level, and river or beach biomes.
            wet[i * N + j] = empty || s.water() > 0 || s.height() < sea + 3
                || s.biome().contains("river") || s.biome().contains("beach");
        }
        /* strength from slope and height, zero within two blocks of a wet column */
        float[] raw = new float[N * N];
        boolean any = false;
        // Strength is computed for window indices 2 to 19, exactly the cells the 3x3 smoothing
        // reads around chunk indices 3 to 18.
        for (int i = 2; i < N - 2; i++) for (int j = 2; j < N - 2; j++) {
            int k = i * N + j;
            boolean nearWet = false;
            // The 5x5 check spans the same two blocks as the slope difference, so an empty
            // column's MIN_VALUE height never enters the slope of a column that survives it.
            for (int a = -2; a <= 2 && !nearWet; a++)
                for (int b = -2; b <= 2; b++)
                    if (wet[(i + a) * N + j + b]) { nearWet = true; break; }
            if (nearWet) continue;
            // The larger of the two central differences over four blocks, giving blocks of rise
            // per block; a 6-block change across four blocks gives g 1.5.
            double g = Math.max(Math.abs(hh[(i + 2) * N + j] - hh[(i - 2) * N + j]),
                                Math.abs(hh[i * N + j + 2] - hh[i * N + j - 2])) / 4.0;
            int sh = hh[k];
            // The slope term is 0 at g 0.5 or less and reaches 18 at g 2; the height term is 0 at
            // sea + 25 and reaches 8 at sea + 75. With overhangs 100, g 2 and sea + 75, v is 26
            // and the strength 5.2; with g 1.25 on low land it is 1.8.
            double v = 18.0 * Math.max(0, Math.min(1, (g - 0.5) / 1.5))
                     + 8.0 * Math.max(0, Math.min(1, (sh - sea - 25) / 50.0));
            raw[k] = (float) (v * pct / 500.0);
            if (raw[k] > 0) any = true;
        }
        // When no column qualifies, null tells fillFromNoise to skip overhangs for the entire
        // chunk.
        if (!any) return null;
        float[] out = new float[256];
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int i = lx + B, j = lz + B;
            float sum = 0;
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                sum += raw[(i + a) * N + j + b];
            /* 3x3 smoothing, capped at 1.5x the column's own value */
            out[lx * 16 + lz] = Math.min(raw[i * N + j] * 1.5f, sum / 9f);
        }
        return out;
    }

    /* True when a cardinal neighbour's top, land or water, lies below the
     * given water level; empty neighbour columns count as a drop. */
    private boolean fallsAt(ArchipelagoLayout l, int x, int z, int wl, boolean sky) {
        // Checks the four cardinal neighbours only; diagonal drops do not count.
        final int[][] nb = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : nb) {
            var n = l.sample(x + d[0], z + d[1]);
            // A neighbour counts as solid unless its floor lies above its surface, that is, unless
            // it is empty.
            boolean solid = n.floor() == Integer.MIN_VALUE || n.floor() <= n.height();
            int f = !solid ? Integer.MIN_VALUE
                : Math.max(n.height(), sky ? n.water() : Math.max(this.getSeaLevel(), n.water()));
            // One lower neighbour is enough. With water at 80, a neighbour of height 70 with no
            // water and sea level 63 tops out at 70, so the water is marked to flow.
            if (f < wl) return true;
        }
        return false;
    }

    /**
     * Answers from the layout alone, one block above the top, so overhang ledges and caves are not
     * reflected.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type,
                             net.minecraft.world.level.LevelHeightAccessor level,
                             RandomState random) {
        ArchipelagoLayout l = layout;
        if (l != null && l.skyWorld()) {
            var s = l.sample(x, z);
            // An empty sky-world column reports the build bottom, since it has nothing to stand
            // on.
            if (s.floor() > s.height()) return level.getMinBuildHeight(); // nothing solid here
            // The heightmap type's own opacity predicate decides whether water counts: a surface
            // type that stops at any non-air block includes water, while an ocean-floor type that
            // needs motion-blocking blocks does not.
            boolean countsWater = type.isOpaque().test(Blocks.WATER.defaultBlockState());
            return (countsWater ? Math.max(s.height(), s.water()) : s.height()) + 1;
        }
        // Outside sky worlds the helpers also cover the missing-layout case, and water is raised
        // to at least sea level.
        int h = columnHeight(x, z);
        boolean countsWater = type.isOpaque().test(Blocks.WATER.defaultBlockState());
        return (countsWater ? Math.max(h, columnWater(x, z)) : h) + 1;
    }

    /* The column as fillFromNoise would build it, without overhangs. */
    @Override
    public net.minecraft.world.level.NoiseColumn getBaseColumn(int x, int z,
            net.minecraft.world.level.LevelHeightAccessor level, RandomState random) {
        // Builds the column from the same layout values as fillFromNoise, with array index i
        // standing for y = minY + i.
        NoiseGeneratorSettings gen = this.generatorSettings().value();
        int minY = level.getMinBuildHeight();
        ArchipelagoLayout l = layout;
        var s = l == null ? null : l.sample(x, z);
        boolean sky = l != null && l.skyWorld();
        int h = s == null ? this.getSeaLevel() - 20 : s.height();
        int floor = s == null || s.floor() == Integer.MIN_VALUE ? minY : s.floor();
        // Despite its name, sea holds this column's water level: the column's own in a sky world,
        // otherwise at least the global sea level.
        int sea = s == null ? this.getSeaLevel() : sky ? s.water() : Math.max(this.getSeaLevel(), s.water());
        net.minecraft.world.level.block.state.BlockState[] column =
            new net.minecraft.world.level.block.state.BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int y = minY + i;
            // Under-floor ground applies only to columns that have a below value and only to
            // heights under the floor.
            boolean under = s != null && s.below() != Integer.MIN_VALUE && y < floor;
            // Stone fills floor to h and the ground below a raised floor; fluid fills above h up
            // to the water level in non-empty columns, or under the floor up to the global sea
            // level; everything else is air.
            column[i] = y <= h && y >= floor || under && y <= s.below()
                ? gen.defaultBlock()
                : (y > h && y <= sea && floor <= h || under && y <= this.getSeaLevel())
                    ? gen.defaultFluid()
                    : Blocks.AIR.defaultBlockState();
        }
        return new net.minecraft.world.level.NoiseColumn(minY, column);
    }

    /* Vanilla surface rules first, then the surface is mended to the layout. */
    @Override
    public void buildSurface(net.minecraft.server.level.WorldGenRegion level,
                             StructureManager structures, RandomState random,
                             ChunkAccess chunk) {
        // Vanilla surface rules run first, so mendSurface only corrects columns they left as bare
        // stone.
        super.buildSurface(level, structures, random, chunk);
        ArchipelagoLayout l = layout;
        if (l != null) mendSurface(l, chunk);
    }

    /* Biomes whose surface stays bare stone. */
    private static boolean keepsStone(String b) { return BiomeRules.keepsStone(b); }

    /**
     * Decides a surface per column from the layout's height and biome, with three filler blocks
     * under the top block by default and five in badlands.
     */
    private void mendSurface(ArchipelagoLayout l, ChunkAccess chunk) {
        BlockState stone = this.generatorSettings().value().defaultBlock();
        int sea = this.getSeaLevel();
        ChunkPos cp = chunk.getPos();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            var s = l.sample(cp.getMinBlockX() + lx, cp.getMinBlockZ() + lz);
            int h = s.height();
            /* overhangs can put real stone above the layout height: use that top */
            int real = chunk.getHeight(
                Heightmap.Types.WORLD_SURFACE_WG, lx, lz);
            // The WORLD_SURFACE_WG top is used only when it lies above the layout height and is
            // stone, so a water top never lifts the surface.
            if (real > h && real < chunk.getMaxBuildHeight()
                && chunk.getBlockState(pos.set(lx, real, lz))
                    .is(stone.getBlock())) {
                h = real;
            }
            /* gravel on top of the ground below a raised floor */
            if (s.below() != Integer.MIN_VALUE && s.below() > chunk.getMinBuildHeight()
                && chunk.getBlockState(pos.set(lx, s.below(), lz))
                    .is(stone.getBlock()))
                chunk.setBlockState(pos, Blocks.GRAVEL.defaultBlockState(), false);
            // Empty columns have no surface to dress.
            if (s.floor() != Integer.MIN_VALUE && s.floor() > h) continue; // empty column
            // Deep seabed more than 24 blocks under sea level is left as vanilla made it.
            if (h < sea - 24 || h >= chunk.getMaxBuildHeight()) continue;
            String b = s.biome();
            if (keepsStone(b)) continue;
            // Vanilla rules may already have placed grass or sand; only a stone top here is
            // replaced.
            if (!(chunk.getBlockState(pos.set(lx, h, lz)).is(stone.getBlock())))
                continue;                  // only bare stone gets a surface

            BlockState top, filler;
            int depth = 3;
            // Order matters: desert, beach and anything at or below sea level are checked before
            // ocean and river biomes. A plains column twelve blocks under the sea becomes gravel,
            // one five blocks under becomes sand.
            if (b.contains("desert") || b.contains("beach") || h <= sea) {
                boolean gravel = h < sea - 10 && !b.contains("beach");
                top = filler = (gravel ? Blocks.GRAVEL : Blocks.SAND).defaultBlockState();
            } else if (b.contains("ocean") || b.contains("river")) {
                top = filler = Blocks.SAND.defaultBlockState();
            } else if (b.contains("mushroom")) {
                top = Blocks.MYCELIUM.defaultBlockState();
                filler = Blocks.DIRT.defaultBlockState();
            } else if (b.contains("badlands")) {
                top = Blocks.RED_SAND.defaultBlockState();
                filler = Blocks.TERRACOTTA.defaultBlockState();
                depth = 5;
            } else {
                top = Blocks.GRASS_BLOCK.defaultBlockState();
                filler = Blocks.DIRT.defaultBlockState();
            }
            // The top block is always placed at h, which may be an overhang's stone top rather
            // than the layout height.
            chunk.setBlockState(pos.set(lx, h, lz), top, false);
            for (int i = 1; i <= depth; i++) {
                pos.set(lx, h - i, lz);
                /* only stone becomes filler; caves below the top stay open */
                if (chunk.getBlockState(pos).is(stone.getBlock()))
                    chunk.setBlockState(pos, filler, false);
            }
        }
    }

    /**
     * Flat triples of x, z and radius written by createState; empty until then, so ravines made
     * before createState see no keep-out.
     */
    private volatile double[] ravineKeepOut = new double[0];

    /* Ravines per island, keyed by island seed. */
    private final java.util.Map<Long, java.util.List<double[]>> ravineCache
        = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Gathers the ravines of every island near the chunk by sampling a 7x7 grid with 64-block
     * steps, reaching 192 blocks from the chunk centre in each axis.
     */
    private java.util.List<double[]> ravinesNear(ArchipelagoLayout l, ChunkPos cp) {
        java.util.List<double[]> out = new java.util.ArrayList<>();
        java.util.Set<Long> seen = new java.util.HashSet<>();
        int cx = cp.getMinBlockX() + 8, cz = cp.getMinBlockZ() + 8;
        /* islands sampled on a 7x7 grid of 64-block steps around the chunk */
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            var is = l.sample(cx + dx * 64, cz + dz * 64).island();
            // Fortress islands are skipped, and seen ensures each island's ravines are added once
            // even when several grid points land on it.
            if (is == null || is.fortress || !seen.add(is.seed)) continue;
            /* only main and far big islands get ravines */
            if (is.kind != ArchipelagoLayout.Kind.MAIN && is.kind != ArchipelagoLayout.Kind.FAR_BIG) continue;
            // Each island's ravines are made once per layout and then shared by every chunk that
            // sees that island.
            out.addAll(ravineCache.computeIfAbsent(is.seed,
                k -> makeRavines(l, is)));
        }
        return out;
    }

    /* Mountain biomes and high columns, where a ravine would cut a wall. */
    private static boolean isMountainColumn(ArchipelagoLayout.Sample s, int sea) {
        String b = s.biome();
        if (b != null && (b.contains("peaks") || b.contains("slopes")
            || LodTerrain.isGrove(b) || b.contains("windswept"))) return true;
        // Any column more than 50 blocks above sea level also counts, whatever its biome.
        return s.height() > sea + 50;
    }

    /* Ravine parameters for one island: centre, direction, length, wave
     * amplitude, wave phase, half width and depth. */
    private java.util.List<double[]> makeRavines(ArchipelagoLayout l, ArchipelagoLayout.Island is) {
        /* one per 100 %, at least one when enabled */
        int count = (int) Math.max(0, Math.round(l.settings().x("ravines") / 100.0));
        // Math.round rounds half up, so 250 gives 3, 100 gives 1, and 30 rounds to 0 but is raised
        // to 1 because ravines are on.
        if (l.settings().x("ravines") > 0) count = Math.max(1, count);
        java.util.List<double[]> res = new java.util.ArrayList<>();
        // The random source depends only on the world seed and island seed, so an island gets the
        // same ravines whichever chunk asks first.
        java.util.Random r = new java.util.Random(Noise.hash(l.settings().seed(), is.seed, 23063L));
        int sea = this.getSeaLevel();
        double[] keep = ravineKeepOut;
        // Each ravine gets up to 16 attempts and stops at the first accepted one; if all 16 fail,
        // that ravine is simply absent, and failed attempts still consume random numbers.
        for (int k = 0; k < count; k++) for (int attempt = 0; attempt < 16; attempt++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The centre lies between 10 and 60 percent of the island's radius from its middle.
            double rr = is.radius * (0.10 + 0.50 * r.nextDouble());
            double cx = is.cx + Math.cos(ang) * rr, cz = is.cz + Math.sin(ang) * rr;
            double dir = r.nextDouble() * Math.PI * 2;
            double dx = Math.cos(dir), dz = Math.sin(dir);   // unit vector
            // Length falls between 90 and 150 blocks.
            double len = 90 + 60 * r.nextDouble();
            /* the path has to lie on this island, well above sea level */
            boolean ok = true;
            // Five samples from one end of the path to the other, each of which must be on this
            // island and at least ten blocks above sea level.
            for (double t = -0.5; t <= 0.5 && ok; t += 0.25) {
                var s = l.sample((int) (cx + dx * len * t), (int) (cz + dz * len * t));
                if (s.island() != is || s.height() < sea + 10) ok = false;
            }
            /* no mountain columns along the path and to its sides */
            for (double t = -0.6; t <= 0.6 && ok; t += 0.1)
                for (int side = -12; side <= 12 && ok; side += 12) {
                    // Points run along the centre line and twelve blocks to each side, slightly
                    // past both ends; mountain columns belonging to other islands are ignored.
                    var s = l.sample((int) (cx + dx * len * t - dz * side),
                        (int) (cz + dz * len * t + dx * side));
                    if (s.island() == is && isMountainColumn(s, sea)) ok = false;
                }
            /* away from villages and the spawn point */
            for (int i = 0; i + 2 < keep.length && ok; i += 3)
                if (Math.hypot(cx - keep[i], cz - keep[i + 1]) < keep[i + 2] + len * 0.5 + 10) ok = false;
            // The keep-out test needs the centre to clear the zone radius plus half the length
            // plus ten; a village zone of 110 with a 120-block ravine needs at least 180 blocks.
            if (ok) {
                // Field order is the spec layout Caves.ravine reads: cx, cz, dx, dz, length,
                // wave amplitude, phase, half width, depth.
                res.add(new double[]{cx, cz, dx, dz, len,
                    2 + 1.5 * r.nextDouble(),                 // lateral wave amplitude
                    r.nextDouble() * Math.PI * 2,             // lateral wave phase
                    len * (0.10 + 0.10 * r.nextDouble()),     // hw: 10..20% of the length
                    34 + 28 * r.nextDouble()});               // depth 34..62 below the surface
                // Ends the attempts for this ravine only; the outer loop moves on to the next one.
                break;
            }
        }
        return res;
    }

    /**
     * Caves.carve returns one byte per block, indexed by column (lz * 16 + lx) times height plus
     * the offset from minY; 0 leaves the block, 2 makes lava, any other value cave air.
     */
    private void carveOwnCaves(ArchipelagoLayout l, ChunkAccess chunk) {
        Caves c = caves;
        if (c == null || !c.enabled()) return;
        int minY = chunk.getMinBuildHeight(), height = chunk.getHeight();
        ChunkPos cp = chunk.getPos();
        int[] surf = new int[256];
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++)
            surf[lz * 16 + lx] = l.sample(cp.getMinBlockX() + lx, cp.getMinBlockZ() + lz).height();
        byte[] out = c.carve(cp.getMinBlockX(), cp.getMinBlockZ(), minY, height, surf,
            this.getSeaLevel(), ravinesNear(l, cp));
        boolean sky = l.skyWorld();
        BlockState air = Blocks.CAVE_AIR.defaultBlockState();
        BlockState lava = Blocks.LAVA.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int col = 0; col < 256; col++) {
            int lx = col & 15, lz = col >> 4;
            for (int i = 0; i < height; i++) {
                byte v = out[col * height + i];
                if (v == 0) continue;
                pos.set(lx, minY + i, lz);
                BlockState old = chunk.getBlockState(pos);
                /* bedrock is never cut; in a sky world air stays air */
                if (old.is(Blocks.BEDROCK) || sky && old.isAir()) continue;
                chunk.setBlockState(pos, v == 2 ? lava : air, false);
            }
        }
    }

    /**
     * Vanilla carvers run first for each step; the generator's own caves are added only in the AIR
     * step, while the seabed repair below runs after every step.
     */
    @Override
    public void applyCarvers(net.minecraft.server.level.WorldGenRegion level, long seed,
            RandomState random, net.minecraft.world.level.biome.BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
        super.applyCarvers(level, seed, random, biomes, structures, chunk, step);
        ArchipelagoLayout l = layout;
        if (l == null) return;
        /* own caves and ravines are carved in the AIR step */
        if (step == GenerationStep.Carving.AIR) carveOwnCaves(l, chunk);
        /* sky worlds have no seabed to repair */
        if (l.skyWorld()) return;
        NoiseGeneratorSettings gen = this.generatorSettings().value();
        BlockState stone = gen.defaultBlock();
        BlockState water = gen.defaultFluid();
        BlockState gravel = Blocks.GRAVEL.defaultBlockState();
        int sea = this.getSeaLevel();
        int minY = chunk.getMinBuildHeight();
        ChunkPos cp = chunk.getPos();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int h = l.sample(cp.getMinBlockX() + lx, cp.getMinBlockZ() + lz).height();
                // Only columns whose layout surface lies under sea - 1 are treated as seabed.
                if (h >= sea - 1) continue;

                /* seabed: fill carved air and fluid in the top 14 blocks back
                 * with stone, gravel on top */
                for (int y = Math.max(minY, h - 14); y <= h; y++) {
                    BlockState s = chunk.getBlockState(pos.set(lx, y, lz));
                    // Any air or fluid in the fourteen blocks down to the seabed, including lava,
                    // becomes stone, and the block at h becomes gravel.
                    if (s.isAir() || !s.getFluidState().isEmpty())
                        chunk.setBlockState(pos, y == h ? gravel : stone, false);
                }
                /* and carved air above it up to sea level becomes water again */
                for (int y = h + 1; y <= sea; y++)
                    if (chunk.getBlockState(pos.set(lx, y, lz)).isAir())
                        chunk.setBlockState(pos, water, false);
            }
        }
    }

    @Override
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level,
                                     ChunkAccess chunk, StructureManager structures) {
        // Vanilla decoration runs first, so vegetation removal sees the trees and plants it
        // placed.
        super.applyBiomeDecoration(level, chunk, structures);
        ArchipelagoLayout l = layout;
        if (l == null) return;
        ChunkPos cp = chunk.getPos();
        // Vegetation is cleared before chests are placed for islands whose chest lies in this
        // chunk.
        stripVegetation(level, l, cp);
        /* chests on the islands whose chest lies in this chunk */
        for (var is : l.chestIslandsIn(cp.x, cp.z)) ChestPlacer.place(level, l, is);
    }

    /* Blocks that count as vegetation when small islands are cleared. */
    private static boolean isVegetation(BlockState st) {
        // Air is checked first so the tag and type tests below never run on it.
        if (st.isAir()) return false;
        var b = st.getBlock();
        return st.is(net.minecraft.tags.BlockTags.LEAVES)
            || st.is(net.minecraft.tags.BlockTags.LOGS)
            || st.is(net.minecraft.tags.BlockTags.FLOWERS)
            || st.is(net.minecraft.tags.BlockTags.SAPLINGS)
            || b instanceof net.minecraft.world.level.block.BushBlock
            || b instanceof net.minecraft.world.level.block.GrowingPlantBlock
            || b instanceof net.minecraft.world.level.block.VineBlock
            || b instanceof net.minecraft.world.level.block.BambooStalkBlock
            || b instanceof net.minecraft.world.level.block.BambooSaplingBlock
            || b instanceof net.minecraft.world.level.block.SugarCaneBlock
            || b instanceof net.minecraft.world.level.block.CactusBlock
            || b instanceof net.minecraft.world.level.block.StemBlock
            || b instanceof net.minecraft.world.level.block.AttachedStemBlock
            || st.is(Blocks.PUMPKIN) || st.is(Blocks.MELON)
            || b instanceof net.minecraft.world.level.block.HugeMushroomBlock
            || b instanceof net.minecraft.world.level.block.BeehiveBlock
            || b instanceof net.minecraft.world.level.block.CocoaBlock
            || b instanceof net.minecraft.world.level.block.MultifaceBlock
            || st.is(Blocks.MOSS_CARPET)
            || st.is(Blocks.MANGROVE_ROOTS)
            || st.is(Blocks.MUDDY_MANGROVE_ROOTS);
    }

    /* Vegetation on small islands, by veg_small: 0 clears it all, 1 thins
     * the trees, 2 and above keeps vanilla's. */
    private void stripVegetation(net.minecraft.world.level.WorldGenLevel level,
                                 ArchipelagoLayout l, ChunkPos cp) {
        int mode = l.settings().x("veg_small");
        // Modes 2 and above keep vanilla vegetation and skip all work.
        if (mode >= 2) return;
        // Only small islands within 60 blocks of the chunk centre are considered; none means
        // nothing to clear.
        java.util.List<ArchipelagoLayout.Island> near = l.smallsNear(
            cp.getMiddleBlockX(), cp.getMiddleBlockZ(), 60);
        if (near.isEmpty()) return;
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState water = this.generatorSettings().value().defaultFluid();
        // Writes use the decoration level, so they reach neighbouring chunks within the 48x48
        // window around this chunk.
        int sea = this.getSeaLevel(), maxY = level.getMaxBuildHeight() - 1, minY = level.getMinBuildHeight();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /* the chunk plus a ring of 16, so trees rooted next door are reached too */
        final int W = 48;
        // The window starts 16 blocks before the chunk in x and z, making a 48x48 grid of columns.
        int x0 = cp.getMinBlockX() - 16, z0 = cp.getMinBlockZ() - 16;
        boolean[] inside = new boolean[W * W], cleared = new boolean[W * W];
        int[] hs = new int[W * W];   // terrain height per column inside a small island
        boolean any = false;
        for (int i = 0; i < W; i++) for (int j = 0; j < W; j++) {
            int x = x0 + i, z = z0 + j;
            for (var is : near) {
                // A column belongs to an island when it lies within the island's bound plus a
                // 32-block margin.
                double dx = x - is.cx, dz = z - is.cz, lim = is.bound() + 32;
                if (dx * dx + dz * dz < lim * lim) {
                    inside[i * W + j] = true; any = true; break;
                }
            }
            // Heights are sampled only for columns inside an island; the rest stay at 0 and are
            // never read.
            if (inside[i * W + j]) hs[i * W + j] = l.sample(x, z).height();
        }
        if (!any) return;
        if (mode == 0) {
            /* clear all vegetation, and snow above it, up to 48 blocks above the surface */
            for (int i = 0; i < W; i++) for (int j = 0; j < W; j++) {
                int idx = i * W + j;
                if (!inside[idx]) continue;
                int x = x0 + i, z = z0 + j, h = hs[idx];
                // Scanning stops 48 blocks above the higher of the surface and sea level, capped
                // at the build limit.
                int top = Math.min(maxY, Math.max(h, sea) + 48);
                for (int y = Math.max(minY, h) + 1; y <= top; y++) {
                    var st = level.getBlockState(pos.set(x, y, z));
                    // Snow directly on the ground at h + 1 stays; snow higher up sat on vegetation
                    // and is cleared with it.
                    if (isVegetation(st) || (y > h + 1 && st.is(Blocks.SNOW))) {
                        // Only logs and leaves mark a column as cleared, so restoreGround touches
                        // only ground that lost tree parts.
                        if (st.is(net.minecraft.tags.BlockTags.LEAVES) || st.is(net.minecraft.tags.BlockTags.LOGS))
                            cleared[idx] = true;
                        // Blocks at or below sea level become water so submerged plants leave
                        // water behind; flag 2 sends the change to clients.
                        level.setBlock(pos, y <= sea ? water : air, 2);
                    }
                }
            }
        } else thinTrees(level, inside, hs, cleared, x0, z0, W, minY, maxY, sea, water, air);
        // Runs in both clearing modes, using the cleared marks set by either path.
        restoreGround(level, inside, cleared, hs, x0, z0, W, sea);
    }

    /* Fells two out of three trees, chosen by a hash of the root column. */
    private void thinTrees(net.minecraft.world.level.WorldGenLevel level, boolean[] inside, int[] hs,
        boolean[] cleared, int x0, int z0, int W, int minY, int maxY, int sea, BlockState water, BlockState air) {
        // Shared across the whole window, so a tree reached from several columns is collected and
        // judged only once.
        java.util.HashSet<Long> seen = new java.util.HashSet<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(), below = new BlockPos.MutableBlockPos();
        Direction[] dirs = Direction.values();
        for (int i = 0; i < W; i++) for (int j = 0; j < W; j++) {
            if (!inside[i * W + j]) continue;
            int x = x0 + i, z = z0 + j, h = hs[i * W + j];
            int top = Math.min(maxY, Math.max(h, sea) + 48);
            for (int y = Math.max(minY, h) + 1; y <= top; y++) {
                pos.set(x, y, z);
                var st = level.getBlockState(pos);
                if (!st.is(net.minecraft.tags.BlockTags.LOGS) || seen.contains(pos.asLong())) continue;
                /* a root is a log with no log below it */
                below.set(x, y - 1, z);
                // A log resting on another log is not a root; only the bottom log of a trunk
                // starts a tree.
                if (level.getBlockState(below).is(net.minecraft.tags.BlockTags.LOGS)) continue;
                /* collect the tree: flood over logs and the leaves that belong
                 * to them, at most 1500 blocks */
                java.util.ArrayList<BlockPos> tree = new java.util.ArrayList<>();
                java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
                BlockPos start = pos.immutable();
                seen.add(start.asLong());
                queue.add(start);
                // Breadth-first flood over logs and matching leaves, stopping at 1500 blocks.
                while (!queue.isEmpty() && tree.size() < 1500) {
                    BlockPos c = queue.poll();
                    tree.add(c);
                    BlockState cs = level.getBlockState(c);
                    for (Direction d : dirs) {
                        BlockPos n = c.relative(d);
                        int ni = n.getX() - x0, nj = n.getZ() - z0;
                        // Neighbours outside the 48x48 window or the build height are never added,
                        // so every collected block maps to a valid window column.
                        if (ni < 0 || nj < 0 || ni >= W || nj >= W
                            || n.getY() < minY || n.getY() > maxY || seen.contains(n.asLong())) continue;
                        var ns = level.getBlockState(n);
                        boolean take;
                        // Every adjacent log joins. A leaf joins when its distance is 1 next to a
                        // log, or one more than the leaf it was reached from; a distance-3 leaf
                        // next to a distance-1 leaf belongs to another tree and is left.
                        if (ns.is(net.minecraft.tags.BlockTags.LOGS)) take = true;
                        else /* a leaf belongs to the tree when its distance is 1
                              * next to a log, or one more than the leaf it was
                              * reached from */
                            take = ns.is(net.minecraft.tags.BlockTags.LEAVES)
                                && ns.hasProperty(net.minecraft.world.level.block.LeavesBlock.DISTANCE)
                                && (ns.getValue(net.minecraft.world.level.block.LeavesBlock.DISTANCE)
                                    == (cs.is(net.minecraft.tags.BlockTags.LOGS) ? 1
                                        : cs.hasProperty(net.minecraft.world.level.block.LeavesBlock.DISTANCE)
                                            ? cs.getValue(net.minecraft.world.level.block.LeavesBlock.DISTANCE) + 1 : 0));
                        if (!take) continue;
                        seen.add(n.asLong());
                        queue.add(n);
                    }
                }
                // The hash mixes the root's x and z, so the same tree gets the same verdict every
                // time.
                long hsh = x * 73856093L ^ z * 19349663L ^ 0x2545f491L;
                hsh ^= hsh >>> 15;
                hsh *= 739982445L;
                hsh ^= hsh >>> 12;
                // floorMod keeps the result in 0..2 even for a negative hash; residues 1 and 2
                // fell the tree and 0 keeps it, so two trees in three go.
                if (Math.floorMod(hsh, 3L) != 0L) {
                    for (BlockPos t : tree) {
                        int ti = t.getX() - x0, tj = t.getZ() - z0;
                        // Marks the column of each removed block so restoreGround can re-dress the
                        // ground underneath.
                        cleared[ti * W + tj] = true;
                        level.setBlock(t, t.getY() <= sea ? water : air, 2);
                    }
                    /* also remove snow on the tree and the vines, cocoa and
                     * hives attached to it */
                    for (BlockPos t : tree) {
                        // Snow resting on a removed block would otherwise float.
                        BlockPos up = t.above();
                        if (level.getBlockState(up).is(Blocks.SNOW))
                            level.setBlock(up, air, 2);
                        for (Direction d : dirs) {
                            BlockPos n = t.relative(d);
                            var ns = level.getBlockState(n);
                            var nb = ns.getBlock();
                            if (nb instanceof net.minecraft.world.level.block.VineBlock
                                || nb instanceof net.minecraft.world.level.block.CocoaBlock
                                || nb instanceof net.minecraft.world.level.block.BeehiveBlock) {
                                // Vines hang down, so clearing follows the vine straight down
                                // until a non-vine block.
                                BlockPos v = n;                    // vines hang: clear down
                                while (level.getBlockState(v).getBlock()
                                    instanceof net.minecraft.world.level.block.VineBlock) {
                                    level.setBlock(v, air, 2);
                                    v = v.below();
                                }
                                // Cocoa and hives occupy a single block and are removed at the
                                // neighbour position itself.
                                if (nb instanceof net.minecraft.world.level.block.CocoaBlock
                                    || nb instanceof net.minecraft.world.level.block.BeehiveBlock)
                                    level.setBlock(n, air, 2);
                            }
                        }
                    }
                }
            }
        }
    }

    /* Where trees were cleared above sea level, exposed dirt takes the surface
     * block of the nearest uncleared column of similar height, and that
     * column's snow layer is copied too. */
    private void restoreGround(net.minecraft.world.level.WorldGenLevel level, boolean[] inside,
        boolean[] cleared, int[] hs, int x0, int z0, int W, int sea) {
        // Re-dresses columns above sea level that lost tree parts, copying the surface of the
        // nearest suitable neighbour.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < W; i++) for (int j = 0; j < W; j++) {
            int idx = i * W + j;
            if (!cleared[idx]) continue;
            int h = hs[idx];
            // Columns under sea level are skipped, so the seabed stays as it is.
            if (h < sea) continue;               // under water: the seabed stays
            int refI = -1, refJ = -1;
            /* search rings of growing radius, up to 6 */
            for (int r = 1; r <= 6 && refI < 0; r++) {
                for (int di = -r; di <= r && refI < 0; di++) for (int dj = -r; dj <= r; dj++) {
                    // Only cells on the ring at exactly distance r are tested, so nearer rings are
                    // always searched first.
                    if (Math.max(Math.abs(di), Math.abs(dj)) != r) continue;
                    int ni = i + di, nj = j + dj;
                    if (ni < 0 || nj < 0 || ni >= W || nj >= W) continue;
                    int ni2 = ni * W + nj;
                    // A reference must be inside an island, not cleared, within one block of this
                    // height and at or above sea level.
                    if (!inside[ni2] || cleared[ni2] || Math.abs(hs[ni2] - h) > 1 || hs[ni2] < sea) continue;
                    refI = ni; refJ = nj; break;
                }
            }
            if (refI < 0) continue;
            int rh = hs[refI * W + refJ];
            var ref = level.getBlockState(pos.set(x0 + refI, rh, z0 + refJ));
            var refTop = level.getBlockState(pos.set(x0 + refI, rh + 1, z0 + refJ));
            // The top block of this column, which lay under the removed trunk.
            var own = level.getBlockState(pos.set(x0 + i, h, z0 + j));
            boolean dirty = own.is(Blocks.DIRT) || own.is(Blocks.COARSE_DIRT)
                || own.is(Blocks.PODZOL) || own.is(Blocks.ROOTED_DIRT);
            // Only dirt-like ground is replaced, and only by a solid non-dirt block such as grass,
            // so a dirt or fluid reference never spreads.
            if (dirty && !ref.isAir() && ref.getFluidState().isEmpty()
                    && !ref.is(Blocks.DIRT) && !ref.is(Blocks.COARSE_DIRT)
                    && !ref.is(Blocks.PODZOL) && !ref.is(Blocks.ROOTED_DIRT)) {
                level.setBlock(pos.set(x0 + i, h, z0 + j), ref, 2);
                own = ref;
            }
            /* snow layer of the neighbour where the clearing has air above */
            if (refTop.is(Blocks.SNOW)
                    && level.getBlockState(pos.set(x0 + i, h + 1, z0 + j)).isAir()) {
                // Snow is copied only onto free air, and the block beneath is marked snowy when it
                // has that property, as grass under snow does.
                level.setBlock(pos.set(x0 + i, h + 1, z0 + j), refTop, 2);
                /* the block under the snow becomes snowy */
                if (own.hasProperty(net.minecraft.world.level.block.state
                    .properties.BlockStateProperties.SNOWY))
                    level.setBlock(pos.set(x0 + i, h, z0 + j), own.setValue(
                        net.minecraft.world.level.block.state.properties
                            .BlockStateProperties.SNOWY, true), 2);
            }
        }
    }

    /**
     * For villages and strongholds the answer is the nearest fixed site by horizontal distance,
     * reported at y 64, without using searchRadius or skipKnown; every other request goes to
     * vanilla.
     */
    @Override
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(
            ServerLevel level, HolderSet<Structure> structures,
            BlockPos from, int searchRadius, boolean skipKnown) {
        /* villages and strongholds are answered from the layout's fixed
         * sites; everything else is left to vanilla */
        ArchipelagoLayout l = layout;
        if (l != null) {
            Pair<BlockPos, Holder<Structure>> best = null;
            double bestDist = Double.MAX_VALUE;
            for (Holder<Structure> holder : structures) {
                String id = holder.unwrapKey().map(k -> k.location().toString()).orElse("");
                String kind = kindOf(id);
                // Structures that are neither villages nor strongholds are left to the vanilla
                // search below.
                if (kind == null) continue;
                for (int[] s : FixedPlacement.sites(l, kind)) {
                    double d = Math.hypot(s[0] - from.getX(), s[1] - from.getZ());
                    if (d < bestDist) {
                        bestDist = d;
                        // The height is fixed at 64 because the sites carry only x and z.
                        best = Pair.of(new BlockPos(s[0], 64, s[1]), holder);
                    }
                }
            }
            // When none of the requested structures maps to a kind, or no sites exist, best stays
            // null and the vanilla search takes over.
            if (best != null) return best;
        }
        return super.findNearestMapStructure(level, structures, from, searchRadius, skipKnown);
    }
}
