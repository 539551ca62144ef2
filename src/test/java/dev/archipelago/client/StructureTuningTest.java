/*
 * Checks that structure tuning keys move, thin, multiply, hand-place and add structure starts, and
 * that the editor preview marks exactly the chunks the world's structure state places. One server
 * is started for the whole class. The state helper builds a second generator from the server's
 * config with the test keys merged in and returns its structure state. The placed helper scans
 * that state over the view, filtered by holding, and predicted runs an IslandPreview with the same
 * keys and collects its markers. Each state built, and the shutdown, registers the world's own
 * layout under SEED again.
 */
package dev.archipelago.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.archipelago.world.ArchipelagoBiomeSource;
import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ArchipelagoLayouts;
import dev.archipelago.world.PlacedPlacement;
import dev.archipelago.world.StructureTuning;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import example.Host;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 5 (job 6 and 11): structure density, moves, hand placements and additions, through the
 * generator's createState and the editor preview's prediction of the same keys.
 */
class StructureTuningTest {
    static final long SEED = 42;
    /**
     * SET is the set that is scaled and moved; SHIP is the structure inside it that holding uses
     * to find the set's holders; ADD is the structure that the add: keys bring in.
     */
    static final String SET = "minecraft:shipwrecks", SHIP = "minecraft:shipwreck", ADD = "minecraft:desert_pyramid";
    /** The view: blocks -2048..2048 on both axes, i.e. chunks -128..127 by their centres. */
    static final int HALF = 2048, MIN = -HALF / 16, MAX = HALF / 16 - 1;
    /**
     * Static, so the server directory exists before start runs and is shared by both tests.
     */
    @TempDir static Path dir;
    static Host host;
    static ArchipelagoChunkGenerator gen;
    /**
     * The shipwreck set as the preview receives it; it is built once in start.
     */
    static ArchipelagoSettingsScreen.StructInfo ships;

    @BeforeAll
    static void start() throws Exception {
        // The server uses SEED, so createState and the preview below work from the same seed as
        // the world.
        host = new Host("server", "--dir", dir.toString(), "--seed", "" + SEED, "--radius", "1");
        host.startServer();
        // assertInstanceOf both checks the type and casts, so generator-specific calls such as cfg
        // and layout work afterwards.
        gen = assertInstanceOf(ArchipelagoChunkGenerator.class, host.level.getChunkSource().getGenerator());
        StructureSet set = host.registries.registryOrThrow(Registries.STRUCTURE_SET)
            .get(ResourceKey.create(Registries.STRUCTURE_SET, ResourceLocation.parse(SET)));
        // As ArchipelagoClient lists it, but without the biome mask: placement is decided per chunk,
        // the structure's biomes are checked later when it is built.
        ships = new ArchipelagoSettingsScreen.StructInfo(SET, StructureTuning.scalable(set), set, null,
            new ArchipelagoSettingsScreen.Freq(set.placement().frequencyReductionMethod(),
                set.placement().frequency(), set.placement().salt()));
    }

    @AfterAll
    static void stop() {
        // Re-registers the world's own layout under SEED, as state does after each extra
        // generator.
        ArchipelagoLayouts.register(SEED, gen.layout());
        host.stopServer();
    }

    /** The world's state for these keys (keep-out off, as the preview does not draw it). */
    static ChunkGeneratorStructureState state(Map<String, Integer> keys) {
        // The order gives the world's keys first, then keep-out forced to 0, then the test keys,
        // so a "keepout" entry in keys would still win.
        Map<String, Integer> extra = new HashMap<>(gen.cfg().extra());
        extra.put("keepout", 0);
        extra.putAll(keys);
        // A separate generator carrying the changed config, so the running world's generator is
        // never modified.
        var other = new ArchipelagoChunkGenerator(new ArchipelagoBiomeSource(host.registries.lookupOrThrow(Registries.BIOME)),
            gen.generatorSettings(), gen.cfg().withExtra(extra));
        try {
            // createState is given a RandomState from SEED and SEED itself, the same seed the
            // preview receives.
            return other.createState(host.registries.lookupOrThrow(Registries.STRUCTURE_SET), RandomState.create(SEED), SEED);
        } finally {
            // In finally, so the world's layout is registered again even when createState throws.
            ArchipelagoLayouts.register(SEED, gen.layout());
        }
    }

    /** Chunks in the view where the sets matching {@code which} start a structure. */
    static Set<List<Integer>> placed(ChunkGeneratorStructureState state, Predicate<Holder<StructureSet>> which) {
        // Chunks are stored as [x, z] lists ordered by compare, so equal sets print in the same
        // order in assertion messages.
        Set<List<Integer>> out = new TreeSet<>(StructureTuningTest::compare);
        // The result is the union over every matching set. Each set is tested at every chunk from
        // MIN = -128 to MAX = 127 on both axes, which is 65,536 chunks.
        for (var h : state.possibleStructureSets()) {
            if (!which.test(h)) continue;
            for (int x = MIN; x <= MAX; x++) for (int z = MIN; z <= MAX; z++)
                if (h.value().placement().isStructureChunk(state, x, z)) out.add(List.of(x, z));
        }
        return out;
    }

    /**
     * A structure without a key compares as "", so it never matches a non-empty id.
     */
    static Predicate<Holder<StructureSet>> holding(String structure, Predicate<StructurePlacement> placement) {
        return h -> placement.test(h.value().placement()) && h.value().structures().stream()
            .anyMatch(e -> e.structure().unwrapKey().map(k -> k.location().toString()).orElse("").equals(structure));
    }

    /** The chunks the editor's map marks for {@code id} ("+id" for an addition) with these keys. */
    static Set<List<Integer>> predicted(Map<String, Integer> keys, String id) throws InterruptedException {
        // Unlike state, keep-out is not forced off here.
        Map<String, Integer> extra = new HashMap<>(gen.cfg().extra());
        extra.putAll(keys);
        IslandPreview preview = new IslandPreview();
        // The preview receives the shipwreck set and one addition of ADD, over the same HALF-sized
        // view that placed scans.
        preview.request(gen.cfg().withExtra(extra), SEED, List.of(ships),
            List.of(new ArchipelagoSettingsScreen.AddInfo(ADD, null)), 0, 0, HALF);
        // Polls every 20 ms for up to 60 s. If the result is still null after that, the
        // assertNotNull below fails.
        long until = System.currentTimeMillis() + 60_000;
        while (preview.result() == null && System.currentTimeMillis() < until) Thread.sleep(20);
        IslandPreview.Result r = preview.result();
        assertNotNull(r, "the preview renders");
        Set<List<Integer>> out = new TreeSet<>(StructureTuningTest::compare);
        // structChunks holds x,z pairs: for example, entry i = 3 reads indices 6 and 7.
        for (int i = 0; i < r.structIds().length; i++)
            if (r.structIds()[i].equals(id)) out.add(List.of(r.structChunks()[2 * i], r.structChunks()[2 * i + 1]));
        return out;
    }

    /**
     * Orders by x, then by z: [1,5] comes before [2,0], and [1,2] before [1,5].
     */
    static int compare(List<Integer> a, List<Integer> b) {
        return a.get(0).equals(b.get(0)) ? Integer.compare(a.get(1), b.get(1)) : Integer.compare(a.get(0), b.get(0));
    }

    static Predicate<StructurePlacement> notPlaced() {
        return p -> !(p instanceof PlacedPlacement);
    }

    @Test
    void densityPlacesInThePredictedChunks() throws Exception {
        // With no keys, the set runs at 100 %. The check for more than 60 chunks keeps the
        // equality with the prediction from passing on near-empty sets.
        Set<List<Integer>> full = placed(state(Map.of()), holding(SHIP, notPlaced()));
        assertEquals(predicted(Map.of(), SET), full, "100 %: the preview marks where the set places");
        assertTrue(full.size() > 60, full.size() + " shipwreck chunks at 100 %");

        // At 50 % the result must be a subset of the 100 % chunks and strictly between 35 % and 65
        // % of them; for 100 full chunks, that means 36 to 64.
        Set<List<Integer>> half = placed(state(Map.of("st:" + SET, 50)), holding(SHIP, notPlaced()));
        assertEquals(predicted(Map.of("st:" + SET, 50), SET), half, "50 %: the preview marks where the set places");
        assertTrue(full.containsAll(half), "50 % keeps a part of the 100 % chunks");
        assertTrue(half.size() > full.size() * 0.35 && half.size() < full.size() * 0.65,
            half.size() + " of " + full.size() + " chunks at 50 %");

        // At 200 % the result must be a superset of the 100 % chunks and strictly between 1.6 and
        // 2.4 times their count.
        Set<List<Integer>> twice = placed(state(Map.of("st:" + SET, 200)), holding(SHIP, notPlaced()));
        assertEquals(predicted(Map.of("st:" + SET, 200), SET), twice, "200 %: the preview marks where the set places");
        assertTrue(twice.containsAll(full), "200 % keeps every 100 % chunk");
        assertTrue(twice.size() > full.size() * 1.6 && twice.size() < full.size() * 2.4,
            twice.size() + " against " + full.size() + " chunks at 100 %");
    }

    @Test
    void moveAddPlaceKeysAsTheEditorWritesThemAndMalformedKeysChangeNothing() throws Exception {
        Map<String, Integer> keys = new HashMap<>(Map.of("st:" + SET, 200, "add:" + ADD, 12));
        Set<List<Integer>> before = predicted(keys, SET);
        // The editor's drag: the marker's chunk from the preview gives the key, the drop chunk the value.
        List<Integer> from = before.iterator().next(), to = List.of(from.get(0) + 3, from.get(1) + 2), pl = List.of(MIN + 5, MAX - 5);
        // Both targets must be empty in the prediction; otherwise the expected sets below could
        // not show the change.
        assertFalse(before.contains(to) || before.contains(pl));
        // The key names the set and its source chunk, and the value packs the target chunk.
        keys.put(StructureTuning.moveKey(SET, from.get(0), from.get(1)), StructureTuning.pack(to.get(0), to.get(1)));
        keys.put(StructureTuning.placeKey(SET, 0), StructureTuning.pack(pl.get(0), pl.get(1)));
        ChunkGeneratorStructureState state = state(keys);

        // Expected is the prediction with the source chunk swapped for the target.
        Set<List<Integer>> expected = new TreeSet<>(StructureTuningTest::compare);
        expected.addAll(before);
        expected.remove(from);
        expected.add(to);
        assertEquals(expected, placed(state, holding(SHIP, notPlaced())), "moved to its target, gone from its source, the rest as predicted");
        assertEquals(Set.of(pl), placed(state, holding(SHIP, p -> p instanceof PlacedPlacement)), "placed by hand at its chunk");

        // At spacing 12, 256 chunks give about 21 cells per axis, about 450 cells in all; the
        // bound below only asks for more than 70.
        Set<List<Integer>> added = placed(state, holding(ADD, p -> p instanceof RandomSpreadStructurePlacement rs && rs.spacing() == 12));
        assertEquals(predicted(keys, "+" + ADD), added, "the addition places where the preview marks it");
        assertTrue(added.size() > 70, added.size() + " added pyramids at spacing 12 in 256 x 256 chunks");

        // Malformed keys: no set, no source chunk, no number, an unknown structure. Nothing changes.
        Map<String, Integer> bad = Map.of("mv:garbage", 5, "mv:" + SET + "@1", 5, "mv:" + SET + "@a,b", 5,
            "pl:" + SET + "#x", 5, "pl:garbage", 5, "add:minecraft:nothing", 12);
        // names compares every set by name, structures, placement class and chunks, so any set
        // that was added or changed would show up here.
        assertEquals(names(state(Map.of())), names(state(bad)), "malformed keys change nothing");
        assertEquals(predicted(Map.of(), SET), predicted(bad, SET));
    }

    /** Every set of a state with the chunks it places in (a smaller area). */
    static Map<String, String> names(ChunkGeneratorStructureState state) {
        // A TreeMap keeps the entries in a stable order. When two sets produce the same name,
        // merge appends their chunk strings instead of dropping one.
        Map<String, String> out = new TreeMap<>();
        for (var h : state.possibleStructureSets()) {
            // The name is the set key (or "" if none), then the structure ids ("?" for unnamed
            // ones), then the placement's class name.
            String name = h.unwrapKey().map(k -> k.location().toString()).orElse("")
                + h.value().structures().stream().map(e -> e.structure().unwrapKey().map(k -> k.location().toString()).orElse("?")).toList()
                + h.value().placement().getClass().getSimpleName();
            StringBuilder at = new StringBuilder();
            // Covers 80 × 80 = 6,400 chunks per set, fewer than the full view.
            for (int x = -40; x < 40; x++) for (int z = -40; z < 40; z++)
                if (h.value().placement().isStructureChunk(state, x, z)) at.append(x).append(',').append(z).append(' ');
            out.merge(name, at.toString(), String::concat);
        }
        return out;
    }
}
