/*
 * Starts one server for the whole class through Host, with seed 42 and radius 2 in a temporary
 * folder, after writing a biome rule file that lists COAST under [ocean]. start stores the host,
 * the chunk generator and its layout in static fields that every test reads. The tests compare
 * what the server built (spawn, chunk blocks and heightmaps, a chest's compass, structure
 * placement) with what the layout says. shippedRulesAgain runs after all of them and loads an
 * empty file into BiomeRules.
 */
package dev.archipelago.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2-6 and 10: a world of the Archipelago preset, started through the example host. */
class WorldGenTest {
    static final String COAST = "minecraft:deep_cold_ocean";   // given by no shipped rule, and deep_ocean is off
    /**
     * A static TempDir is shared by every test of the class and is ready before the BeforeAll
     * method runs.
     */
    @TempDir static Path dir;
    static Host host;
    static ArchipelagoChunkGenerator gen;
    static ArchipelagoLayout layout;

    @BeforeAll
    static void start() throws Exception {
        Path rules = dir.resolve("config/archipelago_world/biome_rules.txt");
        Files.createDirectories(rules.getParent());
        // The rule file is written before the server starts, and userRuleGivesTheCoastOcean later
        // expects COAST on coasts.
        Files.writeString(rules, "[ocean]\n* " + COAST + "\n");
        host = new Host("server", "--dir", dir.toString(), "--seed", "42", "--radius", "2");
        host.startServer();
        // assertInstanceOf both checks and casts, so every test fails if the preset gave another
        // generator.
        gen = assertInstanceOf(ArchipelagoChunkGenerator.class, host.level.getChunkSource().getGenerator());
        layout = gen.layout();
    }

    @AfterAll
    static void shippedRulesAgain() throws Exception {
        Path empty = dir.resolve("empty.txt");
        Files.writeString(empty, "");
        // BiomeRules is reached through static methods, so start's rule would outlive the class;
        // an empty file is loaded in its place.
        BiomeRules.loadOverrides(empty);
    }

    /**
     * Gives the registry key as a string, or an empty string for a holder with no key.
     */
    static String id(Holder<?> h) { return h.unwrapKey().map(k -> k.location().toString()).orElse(""); }

    static String biomeAt(int x, int y, int z) {
        // getNoiseBiome takes quarter-block coordinates, so block 10 becomes 2; the sampler passed
        // is null.
        return id(gen.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, null));
    }

    @Test
    void presetGivesTheGeneratorAndSpawnIsOnLandAtTheLayoutsPoint() {
        int[] sp = layout.spawnPoint();
        BlockPos spawn = host.level.getSharedSpawnPos();
        assertEquals(sp[0], spawn.getX());
        assertEquals(sp[1], spawn.getZ());
        ChunkAccess c = host.level.getChunkSource().getChunk(sp[0] >> 4, sp[1] >> 4);
        // The shared spawn stands on the block just above the layout's ground height.
        assertEquals(layout.sample(sp[0], sp[1]).height() + 1, spawn.getY(), "on the ground");
        assertFalse(c.getBlockState(spawn.below()).is(Blocks.WATER));
        assertTrue(spawn.getY() > ArchipelagoLayout.SEA);
    }

    @Test
    void chunksHaveTheLayoutsLandWaterSurfaceAndBiome() {
        int[] sp = layout.spawnPoint();
        int x = sp[0];
        while (layout.sample(x, sp[1]).height() > ArchipelagoLayout.SEA - 2) x += 8;   // east to the coast
        int sea = gen.getSeaLevel(), land = 0, water = 0;
        for (int[] ch : new int[][] {{sp[0] >> 4, sp[1] >> 4}, {x >> 4, sp[1] >> 4}}) {
            ChunkAccess c = host.level.getChunkSource().getChunk(ch[0], ch[1]);
            for (int bx = ch[0] * 16; bx < ch[0] * 16 + 16; bx++) for (int bz = ch[1] * 16; bz < ch[1] * 16 + 16; bz++) {
                var s = layout.sample(bx, bz);
                // The water surface is the generator's sea level unless the layout's water value
                // is higher.
                int h = s.height(), wl = Math.max(sea, s.water());
                String at = bx + " " + bz + " " + s.biome();
                // ChunkAccess.getHeight gives the y of the top block the heightmap counts, which
                // must be the layout height.
                assertEquals(h, c.getHeight(Heightmap.Types.OCEAN_FLOOR, bx, bz), "ground height at " + at);
                BlockState top = c.getBlockState(new BlockPos(bx, h, bz));
                if (wl > h) {
                    water++;
                    assertTrue(c.getBlockState(new BlockPos(bx, h + 1, bz)).is(Blocks.WATER), "water above " + at);
                    assertEquals(wl, c.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz), "water level at " + at);
                } else land++;
                String b = s.biome();
                // The || chain binds tighter than ?:, so sand is required for desert, beach, ocean
                // or river biomes or for ground at or below sea level, and grass otherwise;
                // stone-keeping, mushroom and badlands biomes and ground more than 10 below sea
                // are skipped.
                if (!BiomeRules.keepsStone(b) && !b.contains("mushroom") && !b.contains("badlands") && h >= sea - 10)
                    assertTrue(top.is(b.contains("desert") || b.contains("beach") || b.contains("ocean") || b.contains("river")
                        || h <= sea ? Blocks.SAND : Blocks.GRASS_BLOCK), "surface " + top + " at " + at);
                // The centre of the 4 by 4 biome cell: bx = 13 gives 12 + 2 = 14, and bx = -3
                // gives -4 + 2 = -2, since >> rounds down.
                int qx = (bx >> 2) * 4 + 2, qz = (bz >> 2) * 4 + 2;
                // The biome source is asked two blocks above the layout's ground at that cell
                // centre.
                assertEquals(layout.sample(qx, qz).biome(), biomeAt(bx, layout.sample(qx, qz).height() + 2, bz), "biome at " + at);
            }
        }
        assertTrue(land > 0 && water > 0, land + " land and " + water + " water columns");
    }

    @Test
    void smallIslandGetsItsChestWithALodestoneCompass() {
        // The first small island that is not a fortress; orElseThrow fails the test if there is
        // none.
        var island = layout.start().smalls.stream().filter(i -> !i.fortress).findFirst().orElseThrow();
        // Math.floor and floorDiv keep negative coordinates in the right block and chunk.
        int x = (int) Math.floor(island.cx), z = (int) Math.floor(island.cz);
        assertTrue(layout.chestIslandsIn(Math.floorDiv(x, 16), Math.floorDiv(z, 16)).contains(island));
        ChunkAccess c = host.level.getChunkSource().getChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        BlockPos pos = new BlockPos(x, layout.sample(x, z).height() + 1, z);
        assertTrue(c.getBlockState(pos).is(Blocks.CHEST));
        ChestBlockEntity chest = assertInstanceOf(ChestBlockEntity.class, c.getBlockEntity(pos));
        ItemStack compass = null;
        // If several slots hold a compass, the last one is checked.
        for (int i = 0; i < chest.getContainerSize(); i++) if (chest.getItem(i).getItem() == Items.COMPASS) compass = chest.getItem(i);
        assertTrue(compass != null, "a compass in the chest");
        var tracker = compass.get(DataComponents.LODESTONE_TRACKER);
        assertTrue(tracker != null && tracker.target().isPresent(), "the compass has a target");
        var target = layout.compassFor(island);
        // The compass target is the layout's point rounded to whole blocks, at a fixed y of 64.
        assertEquals(new BlockPos((int) Math.round(target.x()), 64, (int) Math.round(target.z())), tracker.target().get().pos());
    }

    static boolean places(Holder<StructureSet> set, ChunkGeneratorStructureState state, int[] site) {
        // isStructureChunk works in chunk coordinates, so the block site is divided by 16 with
        // floor.
        return set.value().placement().isStructureChunk(state, Math.floorDiv(site[0], 16), Math.floorDiv(site[1], 16));
    }

    /**
     * A set matches if one of its structures has the given id or kindOf maps its id to the given
     * kind.
     */
    static boolean holds(Holder<StructureSet> set, String kindOrId) {
        return set.value().structures().stream().map(e -> id(e.structure()))
            .anyMatch(s -> s.equals(kindOrId) || kindOrId.equals(ArchipelagoChunkGenerator.kindOf(s)));
    }

    @Test
    void villagesAndStrongholdAtTheSitesAndTuningChangesWhereSetsPlace() {
        ChunkGeneratorStructureState state = host.level.getChunkSource().getGeneratorState();
        for (String kind : List.of("village", "fortress")) {
            List<int[]> sites = FixedPlacement.sites(layout, kind);
            assertFalse(sites.isEmpty(), kind);
            for (int[] site : sites)
                assertTrue(state.possibleStructureSets().stream().anyMatch(s -> holds(s, kind) && places(s, state, site)),
                    kind + " at " + site[0] + " " + site[1]);
        }
        // The same world with shipwrecks off and keep-out 0, through the generator's own createState.
        Map<String, Integer> extra = new HashMap<>(gen.cfg().extra());
        extra.put("st:minecraft:shipwrecks", 0);
        extra.put("keepout", 0);
        var other = new ArchipelagoChunkGenerator(new ArchipelagoBiomeSource(host.registries.lookupOrThrow(Registries.BIOME)),
            gen.generatorSettings(), gen.cfg().withExtra(extra));
        ChunkGeneratorStructureState tuned;
        try {
            // The finally registers the running world's layout again under seed 42, the seed the
            // tuned state is made for, even if createState throws.
            tuned = other.createState(host.registries.lookupOrThrow(Registries.STRUCTURE_SET),
                host.level.getChunkSource().randomState(), 42);
        } finally {
            ArchipelagoLayouts.register(42, layout);
        }
        assertTrue(state.possibleStructureSets().stream().anyMatch(s -> holds(s, "minecraft:shipwreck")));
        assertFalse(tuned.possibleStructureSets().stream().anyMatch(s -> holds(s, "minecraft:shipwreck")));
        int near = 0, nearTuned = 0;
        // Every chunk within 6 chunks of each village site, 169 per site, is checked in both
        // states.
        for (int[] v : FixedPlacement.sites(layout, "village"))
            for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
                int[] at = {v[0] + dx * 16, v[1] + dz * 16};
                for (var s : state.possibleStructureSets())
                    if (s.value().placement() instanceof KeepOutPlacement && places(s, state, at)) near++;
                for (var s : tuned.possibleStructureSets())
                    if (!(s.value().placement() instanceof FixedPlacement) && places(s, tuned, at)) nearTuned++;
            }
        assertEquals(0, near, "keep-out 6 keeps other sets out of the village chunks' surroundings");
        assertTrue(nearTuned > 0, "with keep-out 0 other sets place next to villages");
    }

    @Test
    void userRuleGivesTheCoastOcean() {
        // Coast oceans follow the rules only with mixed oceans on (ocean_mix 0 gives the profile's ocean).
        Map<String, Integer> extra = new HashMap<>(gen.cfg().extra());
        extra.put("ocean_mix", 1);
        // A layout built straight from the changed settings, with ocean_mix 1, and not registered
        // anywhere.
        ArchipelagoLayout mixed = new ArchipelagoLayout(gen.cfg().withExtra(extra).toSettings(42));
        var main = mixed.start().big;
        int coast = 0, other = 0;
        for (int a = 0; a < 360; a += 15) {
            double ux = Math.cos(Math.toRadians(a)), uz = Math.sin(Math.toRadians(a));
            // Starts 100 blocks past the main island's bound and steps inward 4 blocks at a time
            // until the ground reaches sea level.
            double r = main.bound() + 100;   // from the open sea in to the shore
            while (r > 0 && mixed.sample((int) (main.cx + ux * r), (int) (main.cz + uz * r)).height() < ArchipelagoLayout.SEA) r -= 4;
            // The column sampled is 24 blocks seaward of the shore that was found.
            var s = mixed.sample((int) (main.cx + ux * (r + 24)), (int) (main.cz + uz * (r + 24)));
            // Directions where that column is still land, such as another landmass or r reaching
            // 0, count for neither side.
            if (s.height() >= ArchipelagoLayout.SEA) continue;
            if (COAST.equals(s.biome())) coast++; else other++;
        }
        // Coast columns with COAST must outnumber the others more than twice over.
        assertTrue(coast > 2 * other, coast + " coast columns have the user's ocean, " + other + " do not");
    }
}
